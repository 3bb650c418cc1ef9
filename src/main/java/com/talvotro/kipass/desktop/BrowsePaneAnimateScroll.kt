package com.talvotro.kipass.desktop

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun animateScrollToPosition(listState: LazyListState, pos: Int) = listState.animateScrollToItem(pos)
