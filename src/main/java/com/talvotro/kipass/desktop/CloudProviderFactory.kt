package com.talvotro.kipass.desktop

/** Builds a provider bound to the signed-in account, or null if no session can be opened. */
object CloudProviderFactory {
    /**
     * Any failure opening the session, including not being signed in, becomes null rather than an
     * exception.
     */
    fun make(kind: CloudKind, account: String): CloudProvider? {
        val session = try {
            CloudSession(kind, account)
        } catch (e: Exception) {
            return null
        }
        // Each provider gets the session rather than a token, so refreshing happens per call.
        return when (kind) {
            CloudKind.DROPBOX -> DropboxProvider(session)
            CloudKind.BOX -> BoxProvider(session)
            CloudKind.GOOGLE_DRIVE -> GoogleDriveProvider(session)
            CloudKind.ONEDRIVE -> OneDriveProvider(session)
            CloudKind.SHAREPOINT -> SharePointProvider(session)
        }
    }
}
