package com.talvotro.kipass.kdbx

/**
 * Counts describing what a merge did.
 */
data class MergeSummary(
    /** Entries added by the merge. */
    val added: Int,
    /** Existing entries that were updated by the merge. */
    val updated: Int,
    /** Groups that were created by the merge. */
    val addedGroups: Int,
    /** Entries that were deleted by the merge. */
    val deleted: Int,
    /** Field conflicts found during the merge. */
    val conflicts: List<FieldConflict> = emptyList(),
) {
    /**
     * Conflicts are left out, so a summary with conflicts but no changes still counts as empty.
     */
    val isEmpty: Boolean get() = added == 0 && updated == 0 && addedGroups == 0 && deleted == 0
}
