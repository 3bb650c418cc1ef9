package com.talvotro.kipass.desktop

// Baixa a base da nuvem e grava no cache remoto. Falhas (inclusive sem login) voltam como Result, sem lançar.
internal suspend fun cloudFetch(kind: CloudKind, key: String, fileId: String): Result<java.io.File> {
    return runCatching {
        // A missing session account yields a null provider, reported as NOT_SIGNED_IN.
        val p = CloudProviderFactory.make(kind, CloudLogin.sessionAccount(kind))
            ?: throw CloudException(CloudException.Kind.NOT_SIGNED_IN, kind.displayName)
        // Download errors are captured by runCatching and returned as a failed Result.
        val bytes = p.download(fileId)
        RemoteCache.write(key, bytes)
    }
}
