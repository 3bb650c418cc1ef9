package com.talvotro.kipass.desktop

/** Uploads [data] to the SFTP origin ([fp]: the host key the user approved); an empty password is passed as null. */
suspend fun pushToSftp(fp: String?, origin: RemoteOrigin, data: ByteArray) {
    // The cast throws unless origin is Sftp; an empty password becomes null.
    val s = origin as RemoteOrigin.Sftp
    SftpClient.push(
        SftpClient.Config(s.host, s.port, s.user, s.pass.ifEmpty { null },
            s.keyPem, s.path, fp),
        data,
    )
}
