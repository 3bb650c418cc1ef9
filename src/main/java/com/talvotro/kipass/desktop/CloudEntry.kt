package com.talvotro.kipass.desktop

/** One file or folder in a cloud listing. */
data class CloudEntry(val id: String, val name: String, val isFolder: Boolean, val path: String)
