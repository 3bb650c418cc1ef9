package com.talvotro.kipass.desktop

/**
 * Per-provider configuration persistence (client ID, client secret, connector gate).
 */
object CloudConfig {
    /**
     * Client identifiers embedded in the installer, used when the user hasn't set their own.
     */
    private val EMBEDDED_CLIENT_IDS: Map<CloudKind, String> = mapOf(
        CloudKind.GOOGLE_DRIVE to "YOUR_GOOGLE_CLIENT_ID",
        CloudKind.DROPBOX to "YOUR_DROPBOX_CLIENT_ID",
        CloudKind.BOX to "YOUR_BOX_CLIENT_ID",
        CloudKind.ONEDRIVE to "YOUR_ONEDRIVE_CLIENT_ID",
    )
    /**
     * Client secrets embedded in the installer, used only when the user hasn't set their own.
     */
    private val EMBEDDED_CLIENT_SECRETS: Map<CloudKind, String> = mapOf(
        CloudKind.BOX to "YOUR_BOX_CLIENT_SECRET",
    )
    /** Stored user value, else the embedded default; SharePoint falls back to OneDrive's client. */
    fun clientID(kind: CloudKind): String {
        // A stored value that is only whitespace counts as unset because of the trim.
        val own = Prefs.getString("cloudClientID_" + kind.id, "").trim()
        val id = own.ifEmpty { EMBEDDED_CLIENT_IDS[kind] ?: "" }
        // SharePoint has no embedded ID, so it uses OneDrive's unless the user sets one. The
        // recursion stops because OneDrive never recurses.
        return if (id.isEmpty() && kind == CloudKind.SHAREPOINT) clientID(CloudKind.ONEDRIVE) else id
    }

    fun setClientID(kind: CloudKind, id: String) {
        Prefs.putString("cloudClientID_" + kind.id, id.trim())
    }

    /** True when a client ID is available for [kind]. */
    fun isConfigured(kind: CloudKind): Boolean = clientID(kind).isNotEmpty()

    /** Client secret: the user's own (Settings) if set, else the embedded installer one. */
    fun clientSecret(kind: CloudKind): String {
        val own = Prefs.getString("cloudClientSecret_" + kind.id, "").trim()
        // Only Box has an embedded secret; every other provider gets an empty string unless the
        // user sets one.
        return if (own.isEmpty()) EMBEDDED_CLIENT_SECRETS[kind] ?: "" else own
    }

    /** Connector gate, off by default. */
    var connectorsEnabled: Boolean
        get() = Prefs.getString("cloudConnectorsEnabled", "0") == "1"
        set(v) { Prefs.putString("cloudConnectorsEnabled", if (v) "1" else "0") }

    /**
     * True if the gate is open or any provider other than Google Drive is configured.
     */
    fun anyConfigured(): Boolean =
        connectorsEnabled || CloudKind.entries.any { it != CloudKind.GOOGLE_DRIVE && isConfigured(it) }

    /**
     * Providers the user may switch on/off in Settings, in display order.
     */
    val selectableProviders: List<CloudKind> = listOf(
        CloudKind.DROPBOX, CloudKind.BOX, CloudKind.ONEDRIVE, CloudKind.SHAREPOINT,
    )

}
