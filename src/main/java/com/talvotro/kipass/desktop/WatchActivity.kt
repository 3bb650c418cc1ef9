package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Un wrapper a pass=Initial registra OGNI evento (move/hover/drag/click)
 *  prima che arrivi al figlio. */
// Scrive l'ultima attività su lastActivity (effetto laterale, non composizione).
suspend fun AwaitPointerEventScope.watchActivity(lastActivity: MutableState<Long>) {
    // Loops until the pointer scope is cancelled; each event is only observed at the Initial pass,
    // never consumed, so children still receive it.
    while (true) {
        awaitPointerEvent(PointerEventPass.Initial)
        lastActivity.value = System.currentTimeMillis()
    }
}
