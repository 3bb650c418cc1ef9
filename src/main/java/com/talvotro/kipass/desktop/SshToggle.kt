/*
 * Adds or removes an SSH key through the agent on the IO dispatcher, flipping loaded only on
 * success, and keeps sshBusy true for the whole call.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sshToggle(
    sshBusy: MutableState<Boolean>,
    sshMsg: MutableState<String?>,
    key: SSHKey,
    loaded: MutableState<Boolean>,
) {
    sshBusy.value = true; sshMsg.value = null
    val r = withContext(Dispatchers.IO) { syncSshKey(key, loaded) }
    r.onSuccess {
        // The flag is flipped only after the sync, because syncSshKey picks add or remove from the
        // old value.
        loaded.value = !loaded.value
        sshMsg.value = tr(if (loaded.value) "ssh_loaded" else "ssh_removed")
    }
    r.onFailure { e -> sshMsg.value = sshErrorMessage(e) }
    sshBusy.value = false
}
