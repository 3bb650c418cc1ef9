package com.talvotro.kipass.kdbx

import com.talvotro.kipass.kdbx.KdbxDatabase.KdfOption
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** CXF and card-XML (SafeInCloud) imports, through the program's own entry point. */
class CxfCardImportTest {

    private fun newBase() = KdbxDatabase.create("Base", KdbxCredentials("pw".toCharArray()), kdf = KdfOption.AESKDF)

    private fun fixture(name: String) = javaClass.getResourceAsStream("/fixtures/import/$name")!!.readBytes()

    @Test
    fun `a CXF login keeps user, password, URLs, note and TOTP, and a passkey needs consent`() {
        val db = newBase()
        val out = VaultImport.detectAndImport(fixture("cxf.json"), db.rootGroup, password = null, includePasskeys = false)
        assertEquals(listOf("Credential Exchange", "1", "1"), listOf(out.format, "${out.imported}", "${out.skipped}"))
        val e = db.allEntries().single()
        assertEquals(listOf("Example Mail", "alice@example.com", "c0rrect-h0rse", "Recovery codes are in the safe."),
            listOf(e.title, e.username, e.password, e.notes))
        assertEquals(listOf("https://mail.example.com", "https://example.com/login"), e.allURLs)
        val otp = e.stringField("otp")
        assertTrue(otp.startsWith("otpauth://totp/") && "secret=JBSWY3DPEHPK3PXP" in otp && "period=30" in otp, otp)
        assertFalse(e.hasPasskey)
    }

    @Test
    fun `a CXF passkey is stored as a PEM passkey when the user consents`() {
        val db = newBase()
        val out = VaultImport.detectAndImport(fixture("cxf.json"), db.rootGroup, password = null, includePasskeys = true)
        assertEquals(2 to 0, out.imported to out.skipped)
        val pk = db.allEntries().single { it.title == "Passkey Site" }.passkey!!
        assertEquals(listOf("passkeys.example.org", "alice", "user-1234"), listOf(pk.relyingParty, pk.username, String(pk.userHandle)))
        assertEquals(16, pk.credentialId.size)
        assertTrue(PasskeyCrypto.isValidPrivateKeyPem(pk.privateKeyPem))
    }

    @Test
    fun `card XML maps typed fields and labels and skips the template`() {
        val db = newBase()
        val out = VaultImport.detectAndImport(fixture("cards.xml"), db.rootGroup, password = null)
        assertEquals(listOf("SafeInCloud / Secrets", "1", "0"), listOf(out.format, "${out.imported}", "${out.skipped}"))
        val e = db.allEntries().single()
        assertEquals(listOf("Intranet", "bob", "s3cr3t!", "https://intranet.example.com", "Door code changes monthly.", "Work"),
            listOf(e.title, e.username, e.password, e.url, e.notes, e.tags))
        assertEquals("otpauth://totp/Intranet?secret=JBSWY3DPEHPK3PXP", e.stringField("otp"))
        assertEquals(listOf("PIN" to true, "Badge" to false),
            e.customFields.filter { it.key != "otp" }.map { it.key to it.isProtected })
    }
}
