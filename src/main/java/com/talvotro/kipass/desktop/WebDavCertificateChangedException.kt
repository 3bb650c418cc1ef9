package com.talvotro.kipass.desktop

import java.io.IOException

// Thrown when the server's certificate no longer matches the one pinned for the host.
class WebDavCertificateChangedException(host: String) :
    IOException("WebDAV certificate changed for $host — refusing connection (possible interception)")
