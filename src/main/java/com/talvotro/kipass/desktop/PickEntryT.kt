package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxEntry

/**
 * Click handler for one entry; passes 'T' to QuickAccess.onPick for the captured entry.
 */
internal class PickEntryT(private val e: KdbxEntry) : () -> Unit {
    override fun invoke() = QuickAccess.onPick(e, 'T')
}
