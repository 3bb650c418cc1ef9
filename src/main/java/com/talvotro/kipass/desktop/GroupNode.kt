package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxGroup

/**
 * One row of the flattened group tree, with depth used for indentation.
 */
internal class GroupNode(
    val group: KdbxGroup,
    val depth: Int,
    val hasChildren: Boolean,
)
