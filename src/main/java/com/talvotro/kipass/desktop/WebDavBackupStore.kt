package com.talvotro.kipass.desktop

// The saved WebDAV backup target, stored as JSON through [RemoteStore]
// under the given account.
object WebDavBackupStore {
    fun save(creds: WebDavBackupCredentials, account: String) {
        RemoteStore.save(account, creds.toJson())
    }

    /**
     * Null both when nothing is saved under the account and when the stored JSON does not parse.
     */
    fun load(account: String): WebDavBackupCredentials? =
        RemoteStore.load(account)?.let(WebDavBackupCredentials::fromJson)
}
