package com.talvotro.kipass.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Suspend SFTP : le blocage SSH/telechargement est deporte hors du thread graphique.
internal suspend fun fetchSftpRemote(
    fp: String?, host: String, port: Int, user: String, pass: String, keyPem: ByteArray?, path: String, key: String,
): File = withContext(Dispatchers.IO) { cacheSftpFile(host, port, user, pass, keyPem, path, fp, key) }
