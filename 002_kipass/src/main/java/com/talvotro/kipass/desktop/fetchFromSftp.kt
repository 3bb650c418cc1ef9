package com.talvotro.kipass.desktop

/**
 * Fetches filePath from the Sftp origin; throws when origin is another kind.
 */
suspend fun fetchFromSftp(filePath: String?, origin: RemoteOrigin): ByteArray {
    val s = origin as RemoteOrigin.Sftp
    return SftpClient.fetch(
        SftpClient.Config(s.host, s.port, s.user, s.pass.ifEmpty { null },
            s.keyPem, s.path, filePath),
    )
}
