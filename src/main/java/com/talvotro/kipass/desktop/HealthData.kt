package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxEntry

/** A vault health snapshot. */
internal class HealthData(
    val score: Int,
    val weak: List<KdbxEntry>,
    val reused: List<List<KdbxEntry>>,
    val insecure: List<KdbxEntry>,
    val twoFA: List<KdbxEntry>,
    val old: List<KdbxEntry>,
    val total: Int,
    val expired: List<KdbxEntry> = emptyList(),
    val expiringSoon: List<KdbxEntry> = emptyList(),
    val docsExpired: List<KdbxEntry> = emptyList(),
    val docsExpiringSoon: List<KdbxEntry> = emptyList(),
)
