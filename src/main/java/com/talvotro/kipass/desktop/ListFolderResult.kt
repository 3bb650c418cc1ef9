/*
 * Lists a cloud folder, turning any thrown exception into a failed Result.
 */
package com.talvotro.kipass.desktop

internal fun listFolderResult(provider: CloudProvider, folderId: String?): Result<List<CloudEntry>> =
    runCatching { provider.listFolder(folderId) }
