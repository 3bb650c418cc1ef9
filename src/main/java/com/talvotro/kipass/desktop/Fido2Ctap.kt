package com.talvotro.kipass.desktop

import org.hid4java.HidManager

/**
 * Orchestration CTAP2 (hmac-secret) : ouverture d'une clé FIDO2 branchée en
 * USB, enregistrement d'un credential et obtention du secret HMAC.
 */
object Fido2Ctap {
    class Enrollment(val credentialId: ByteArray, val secret: ByteArray)

    private const val FIDO_USAGE_PAGE = 0xF1D0 // page d'usage FIDO (CTAPHID)

    /**
     * Cycle d'enregistrement complet : création du credential, puis obtention
     * du secret hmac-secret pour ce credential.
     */
    fun enroll(rpId: String, salt: ByteArray, userName: String): Enrollment {
        val ctap = openDevice()
        try {
            // Key agreement comes first because the resulting platform key is passed to
            // hmacSecret.
            val platform = ctap.keyAgreement()
            val credId = ctap.makeCredential(rpId, userName)
            val secret = ctap.hmacSecret(rpId, credId, salt, platform)
            return Enrollment(credId, secret)
        } finally {
            ctap.close()
        }
    }

    /** Déverrouillage : obtention du secret hmac-secret d'un credential existant. */
    fun assert(rpId: String, credentialId: ByteArray, salt: ByteArray): ByteArray {
        val ctap = openDevice()
        try {
            val platform = ctap.keyAgreement()
            return ctap.hmacSecret(rpId, credentialId, salt, platform)
        } finally {
            ctap.close()
        }
    }

    private fun openDevice(): Ctap {
        val services = HidManager.getHidServices()
        for (dev in services.getAttachedHidDevices()) {
            // Only the low 16 bits of the usage page are compared against the FIDO page.
            if (dev.usagePage and 0xFFFF != FIDO_USAGE_PAGE) continue
            if (!dev.open()) continue
            val ctap = Ctap(dev)
            // An exception during init or the capability check counts as unsupported, and the next
            // device is tried.
            val ok = runCatching { ctap.initChannel() && ctap.supportsHmacSecret() }.getOrDefault(false)
            if (ok) return ctap
            // A device that was opened but rejected is closed before the loop moves on.
            ctap.close()
        }
        throw Fido2Exception("Aucune clé FIDO2 compatible détectée. Branchez votre clé (USB).")
    }
}
