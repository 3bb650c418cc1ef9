package com.talvotro.kipass.kdbx

/**
 * Title alone identifies the entry here, so duplicate titles stay indistinguishable.
 */
data class MergeDiffItem(val title: String, val change: MergeChange)
