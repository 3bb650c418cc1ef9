package com.talvotro.kipass.desktop

/**
 * Fetches the file of the Sftp origin, accepting the host key [fp] the user approved; throws
 * when origin is another kind.
 */
suspend fun fetchFromSftp(fp: String?, origin: RemoteOrigin): ByteArray {
    val s = origin as RemoteOrigin.Sftp
    return SftpClient.fetch(
        SftpClient.Config(s.host, s.port, s.user, s.pass.ifEmpty { null },
            s.keyPem, s.path, fp),
    )
}
