package com.talvotro.kipass.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.talvotro.kipass.kdbx.MediaItem

/** Click action for a media item: toggle in multi mode, pick in single mode. */
internal fun mediaItemPickAction(
    multi: Boolean,
    onPick: ((MediaItem) -> Unit)?,
    item: MediaItem,
    isSel: Boolean,
    selected: SnapshotStateList<Int>,
): () -> Unit = if (multi) ({ toggleMediaSelection(isSel, selected, item) }) else ({ onPick?.invoke(item) })
