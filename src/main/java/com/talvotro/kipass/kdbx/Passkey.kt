package com.talvotro.kipass.kdbx

import java.util.Base64

/** Returns true if this entry holds a non-empty `KPEX_PASSKEY_PRIVATE_KEY_PEM` field. */
val KdbxEntry.hasPasskey: Boolean
    get() = stringField("KPEX_PASSKEY_PRIVATE_KEY_PEM").isNotEmpty()

/** Reads and returns the Passkey view of this entry, or null if no passkey data is present. */
val KdbxEntry.passkey: Passkey?
    get() {
        val relyingParty = stringField("KPEX_PASSKEY_RELYING_PARTY")
        val pem = stringField("KPEX_PASSKEY_PRIVATE_KEY_PEM")
        // Both the relying party and the PEM are required, so an entry with only the PEM counts
        // for hasPasskey but still yields null here.
        if (relyingParty.isEmpty() || pem.isEmpty()) return null
        // A field holding malformed Base64 falls back to an empty byte array instead of throwing,
        // so a damaged handle or credential ID never hides the rest of the passkey.
        val b64 = Base64.getDecoder()
        return Passkey(
            relyingParty = relyingParty,
            username = stringField("KPEX_PASSKEY_USERNAME"),
            userHandle = runCatching { b64.decode(stringField("KPEX_PASSKEY_USER_HANDLE")) }.getOrDefault(ByteArray(0)),
            credentialId = runCatching { b64.decode(stringField("KPEX_PASSKEY_CREDENTIAL_ID")) }.getOrDefault(ByteArray(0)),
            privateKeyPem = pem,
        )
    }

/** Stamp a passkey onto this entry — writes the KPEX fields and tags the entry `Passkey`. The PEM
 *  goes in as a protected field. */
fun KdbxEntry.setPasskey(pk: Passkey) {
    val b64 = Base64.getEncoder()
    setStringField("KPEX_PASSKEY_RELYING_PARTY", pk.relyingParty, false)
    setStringField("KPEX_PASSKEY_USERNAME", pk.username, false)
    setStringField("KPEX_PASSKEY_USER_HANDLE", b64.encodeToString(pk.userHandle), false)
    setStringField("KPEX_PASSKEY_CREDENTIAL_ID", b64.encodeToString(pk.credentialId), false)
    // Only the private key is written as protected; the other four fields stay plain.
    setStringField("KPEX_PASSKEY_PRIVATE_KEY_PEM", pk.privateKeyPem, true)
    addTag("Passkey")
}

/** Remove all `KPEX_PASSKEY_*` fields from this entry and drop the `Passkey` tag. */
fun KdbxEntry.removePasskey() {
    val keys = listOf(
        "KPEX_PASSKEY_RELYING_PARTY",
        "KPEX_PASSKEY_USERNAME",
        "KPEX_PASSKEY_USER_HANDLE",
        "KPEX_PASSKEY_CREDENTIAL_ID",
        "KPEX_PASSKEY_PRIVATE_KEY_PEM",
    )
    for (k in keys) removeField(k)
    // Tags are split on ';' and trimmed, and empty pieces are dropped. The list is rewritten only
    // when "Passkey" is present, so an entry without that tag keeps its tag string unchanged.
    val tags = this.tags.split(';').map { it.trim() }.filter { it.isNotEmpty() }
    if ("Passkey" in tags) this.tags = tags.filter { it != "Passkey" }.joinToString(";")
}

/** A WebAuthn passkey as stored in an entry's `KPEX_PASSKEY_*` fields. */
class Passkey(
    val relyingParty: String,
    val username: String,
    val userHandle: ByteArray,
    val credentialId: ByteArray,
    val privateKeyPem: String,
)
