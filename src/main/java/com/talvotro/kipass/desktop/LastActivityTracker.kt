package com.talvotro.kipass.desktop

import androidx.compose.ui.input.pointer.PointerEventPass

// Conta todo evento de ponteiro como atividade para o timer de inatividade. PointerEventPass.Initial
// vê o evento antes dos filhos (botões/campos) o consumirem; a cada evento, lastActivity recebe a
// hora atual.
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.trackLastActivity(
    lastActivity: androidx.compose.runtime.MutableState<Long>,
) {
    // Loops until the pointer scope is cancelled, so every event refreshes the timestamp rather
    // than only the first one.
    while (true) {
        awaitPointerEvent(PointerEventPass.Initial)
        setLastActivity(lastActivity, System.currentTimeMillis())
    }
}

/** Records [now] as the time of the last user activity. */
internal fun setLastActivity(lastActivity: androidx.compose.runtime.MutableState<Long>, now: Long) {
    lastActivity.value = now
}
