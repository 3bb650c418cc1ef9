package com.talvotro.kipass.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.talvotro.kipass.kdbx.MediaItem

/** Checkbox toggle for a media item in multi mode. */
internal fun mediaItemSelectToggle(
    isSel: Boolean,
    selected: SnapshotStateList<Int>,
    item: MediaItem,
): (Boolean) -> Unit = { _: Boolean -> toggleMediaSelection(isSel, selected, item) }
