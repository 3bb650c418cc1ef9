package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxEntry

/**
 * Click handler for one entry; passes 'P' to QuickAccess.onPick, same as Enter.
 */
internal class PickEntryP(private val e: KdbxEntry) : () -> Unit {
    override fun invoke() = QuickAccess.onPick(e, 'P')
}
