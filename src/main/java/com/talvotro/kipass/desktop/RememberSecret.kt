/*
 * Hands the secret to SecureStore under the file's absolute path and returns its result.
 */
package com.talvotro.kipass.desktop

import java.io.File

internal suspend fun rememberSecret(secure: SecureStore, f: File, secret: String): Boolean = secure.remember(f.absolutePath, secret)
