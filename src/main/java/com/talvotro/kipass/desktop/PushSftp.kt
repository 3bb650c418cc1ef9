/*
 * Hands data to SftpClient.push, building its config from an SFTP origin and the given host-key
 * fingerprint.
 */
package com.talvotro.kipass.desktop

private fun pushSftp(fp: String, origin: RemoteOrigin, data: ByteArray) {
    // Any other RemoteOrigin kind makes this cast throw ClassCastException.
    val sftp = origin as RemoteOrigin.Sftp
    SftpClient.push(
        SftpClient.Config(
            host = sftp.host, port = sftp.port, user = sftp.user,
            // An empty password is passed on as no password.
            password = sftp.pass.ifEmpty { null }, privateKeyPem = sftp.keyPem,
            remotePath = sftp.path, trustedHostKeyFingerprint = fp,
        ),
        data,
    )
}
