/*
 * Runs AutoType.perform on the entry, turning any thrown exception into a failed Result.
 */
package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxEntry

internal fun performAutoType(entry: KdbxEntry): Result<Boolean> =
    runCatching { AutoType.perform(entry) }
