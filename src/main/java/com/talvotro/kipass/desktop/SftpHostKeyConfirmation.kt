package com.talvotro.kipass.desktop

/** Host, port and fingerprint of an SFTP server host key awaiting the user's confirmation. */
data class SftpHostKeyConfirmation(val host: String, val port: Int, val fingerprint: String)
