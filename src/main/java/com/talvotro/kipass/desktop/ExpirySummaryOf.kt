package com.talvotro.kipass.desktop

import kotlinx.coroutines.CoroutineScope

/** Conteggi scaduti/in-scadenza di un vault. */
suspend fun CoroutineScope.expirySummaryOf(v: Vault): Pair<Int, Int> =
    expirySummary(v.db)
