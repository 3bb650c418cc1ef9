/*
 * Removes the key from the agent when it is loaded and adds it otherwise, returning any exception
 * as a failed Result.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState

internal fun syncSshKey(key: SSHKey, loaded: MutableState<Boolean>): Result<Unit> = runCatching {
    if (loaded.value) SSHAgentClient.remove(key) else SSHAgentClient.add(key)
}
