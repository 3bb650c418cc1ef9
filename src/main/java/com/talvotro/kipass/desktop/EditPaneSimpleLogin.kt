/*
 * Requests a random SimpleLogin alias from the entry's title and URL hostname, then fills in the
 * username or shows an error.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createSimpleLoginAlias(title: MutableState<String>, url: MutableState<String>, slBusy: MutableState<Boolean>, username: MutableState<String>, slMsg: MutableState<String>) {
    val r = withContext(Dispatchers.IO) {
        // A blank title is sent as null.
        SimpleLogin.createRandomAlias(title.value.ifBlank { null }, hostnameOf(url.value))
    }
    // The busy flag clears before either outcome is applied.
    slBusy.value = false
    r.onSuccess { username.value = it }.onFailure { slMsg.value = tr("simplelogin_error") }
}
