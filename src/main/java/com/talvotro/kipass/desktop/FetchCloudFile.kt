package com.talvotro.kipass.desktop

import java.io.File

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.fetchCloudFile(
    kind: CloudKind,
    key: String,
    fileID: String,
): Result<File> = runCatching {
    // Opens by the live session of the given cloud kind.
    val provider = CloudProviderFactory.make(kind, CloudLogin.sessionAccount(kind))
        ?: throw CloudException(CloudException.Kind.NOT_SIGNED_IN, kind.displayName)
    // A missing session fails the Result as NOT_SIGNED_IN before any download; download errors are
    // also captured by runCatching.
    RemoteCache.write(key, provider.download(fileID))
}
