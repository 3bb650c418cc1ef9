package com.talvotro.kipass.desktop

import java.io.File

// (I/O) Connexion SSH/SFTP, telechargement, mise en cache. L'empreinte (optionnelle) verrouille la cle hote
// (anti usurpation).
internal fun cacheSftpFile(
    host: String, port: Int, user: String, pass: String, keyPem: ByteArray?, path: String, fp: String?, key: String,
): File {
    // Host, user and path are trimmed but the password is not; an empty one becomes null.
    val cfg = SftpClient.Config(host.trim(), port, user.trim(), pass.ifEmpty { null }, keyPem, path.trim(), fp)
    return RemoteCache.write(key, SftpClient.fetch(cfg))
}
