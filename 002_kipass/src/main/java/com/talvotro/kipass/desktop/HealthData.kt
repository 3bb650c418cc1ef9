package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxEntry

/** A Password Health snapshot: overall score, the flagged entry lists and the entry total. */
private class HealthData(
    val score: Int,
    val weak: List<KdbxEntry>,
    val reused: List<List<KdbxEntry>>,
    val insecure: List<KdbxEntry>,
    val twoFA: List<KdbxEntry>,
    val old: List<KdbxEntry>,
    val total: Int,
)
