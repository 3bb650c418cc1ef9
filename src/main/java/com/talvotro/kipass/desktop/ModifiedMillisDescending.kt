package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxEntry

/** Most-recently-modified first, null-safe (unknown sorts last). */
class ModifiedMillisDescending : Comparator<KdbxEntry> {
    /**
     * The arguments are swapped for descending order, and compareValues sorts null before any
     * value, so null sorts first here.
     */
    override fun compare(a: KdbxEntry, b: KdbxEntry): Int = compareValues(b.modifiedMillis, a.modifiedMillis)
}
