package com.talvotro.kipass.desktop

/** Reads an SFTP-origin vault. An empty password is passed on as null. */
private fun fetchFromRemote(origin: RemoteOrigin, fp: String): ByteArray {
	// Any origin that is not Sftp fails this cast with a ClassCastException.
	val sftp = origin as RemoteOrigin.Sftp
	return SftpClient.fetch(
		SftpClient.Config(sftp.host, sftp.port, sftp.user, sftp.pass.ifEmpty { null }, sftp.keyPem, sftp.path, fp),
	)
}
