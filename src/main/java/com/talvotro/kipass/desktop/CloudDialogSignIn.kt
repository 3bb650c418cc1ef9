/*
 * Swaps a pasted OAuth code for tokens on the IO dispatcher. On success it leaves manual mode and
 * continues through cloudDialogAfterSignIn; on failure it writes a message into errorMsg.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Complete OAuth from a pasted code, then surface browse or the error. */
internal suspend fun cloudDialogSignIn(
    k: CloudKind, pastedCode: MutableState<String>, manualVerifier: MutableState<String?>,
    kind: MutableState<CloudKind?>,
    busy: MutableState<Boolean>, errorMsg: MutableState<String?>,
    scope: CoroutineScope, entries: MutableState<List<CloudEntry>>,
    pathStack: MutableState<List<String>>, manualKind: MutableState<CloudKind?>,
) {
    val res = withContext(Dispatchers.IO) {
        // manualVerifier must be set before this call, or the !! throws NullPointerException.
        CloudLogin.exchangePastedCode(k, pastedCode.value.trim(), manualVerifier.value!!)
    }
    // busy is cleared before either branch runs, so a failed exchange also ends the busy state.
    busy.value = false
    res.onSuccess {
        manualVerifier.value = null; manualKind.value = null
        cloudDialogAfterSignIn(k, entries, pathStack, kind, scope, busy, errorMsg)
    }.onFailure { errorMsg.value = it.message ?: tr("cloud_signin_needed") }
}
