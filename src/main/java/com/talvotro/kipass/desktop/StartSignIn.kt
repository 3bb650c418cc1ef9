/*
 * Hands sign-in for the given cloud kind to CloudLogin.signIn.
 */
package com.talvotro.kipass.desktop

internal fun startSignIn(k: CloudKind): Result<Unit> = CloudLogin.signIn(k)
