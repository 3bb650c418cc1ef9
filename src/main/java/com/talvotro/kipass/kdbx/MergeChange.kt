package com.talvotro.kipass.kdbx

/** Why an entry was listed in a [MergeDiff]. */
enum class MergeChange {
    INCOMING,
    LOCAL_KEPT,
    ADDED,
    DELETED,
}
