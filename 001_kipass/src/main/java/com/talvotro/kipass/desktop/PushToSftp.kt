package com.talvotro.kipass.desktop

/** Writes [data] to an SFTP-origin vault. An empty password is passed on as null. */
private fun pushToRemote(origin: RemoteOrigin, data: ByteArray, fp: String) {
	// Any origin that is not Sftp fails this cast with a ClassCastException.
	val sftp = origin as RemoteOrigin.Sftp
	SftpClient.push(
		SftpClient.Config(sftp.host, sftp.port, sftp.user, sftp.pass.ifEmpty { null }, sftp.keyPem, sftp.path, fp),
		data,
	)
}
