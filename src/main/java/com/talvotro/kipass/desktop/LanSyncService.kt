package com.talvotro.kipass.desktop

/**
 * Service type both advertised and browsed for over mDNS.
 */
const val LAN_SYNC_SERVICE_TYPE = "_kipass-sync._tcp.local."
