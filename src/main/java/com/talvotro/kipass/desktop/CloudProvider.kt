package com.talvotro.kipass.desktop

/**
 * Abstract cloud storage backend (listFolder / download / upload), implemented
 * per provider (Dropbox, Box, Google Drive, OneDrive, SharePoint).
 */
interface CloudProvider {
    val kind: CloudKind

    fun listFolder(folderID: String?): List<CloudEntry>

    fun download(fileID: String): ByteArray

    fun upload(data: ByteArray, fileID: String)

    /**
     * Defaults to failing with NOT_CONFIGURED, so only providers that override it can create new
     * files.
     */
    fun createFile(data: ByteArray, folder: String, name: String) {
        throw CloudException(CloudException.Kind.NOT_CONFIGURED, "backup: ${kind.displayName}")
    }
}
