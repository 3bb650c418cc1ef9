package com.talvotro.kipass.desktop

/** Signals an SFTP server host key that hasn't been approved yet; carries its fingerprint for confirmation. */
class SftpHostKeyUnknownException(val host: String, val port: Int, val fingerprint: String) :
    Exception("SFTP host key not yet approved: $fingerprint")
