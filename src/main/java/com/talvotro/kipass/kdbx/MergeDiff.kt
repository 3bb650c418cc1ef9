package com.talvotro.kipass.kdbx

/**
 * Holds entries in the order given; an empty list means the merge changed nothing listed.
 */
data class MergeDiff(val items: List<MergeDiffItem>) {
    val isEmpty: Boolean get() = items.isEmpty()
    /**
     * Returns a new filtered list, so each call walks all items again.
     */
    fun of(change: MergeChange): List<MergeDiffItem> = items.filter { it.change == change }
}
