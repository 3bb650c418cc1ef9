package com.talvotro.kipass.kdbx

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The one-time code import: otpauth:// lines and an authenticator's migration export. */
class TotpImportTest {

    private fun newBase() = KdbxDatabase.create("Codes", KdbxCredentials("pw".toCharArray()), kdf = KdbxDatabase.KdfOption.AESKDF)

    @Test
    fun `otpauth lines become entries with their URI and a junk line is skipped`() {
        val db = newBase()
        val uri = "otpauth://totp/Example:carol@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example"
        // The empty line is ignored. The junk line and the URI without a secret count as the two
        // skipped.
        val r = TotpImport.importText("$uri\n\nnot a code\notpauth://totp/x?nosecret=1\n", db.rootGroup)
        assertEquals(TotpImport.Result(1, 2), r)
        val e = db.allEntries().single()
        // The title is "issuer (account)", the username is the account, and the otp field keeps
        // the URI unchanged.
        assertEquals(listOf("Example (carol@example.com)", "carol@example.com", uri), listOf(e.title, e.username, e.stringField("otp")))
    }

    @Test
    fun `a migration export becomes one entry per account`() {
        // Two accounts: GitHub/alice (TOTP, SHA1, 6 digits) and Acme/bob (HOTP, SHA256, 8 digits, counter 42).
        val migration = "otpauth-migration://offline?data=Ci0KCkhlbGxvId6tvu8SEWFsaWNlQGV4YW1wbGUuY29tGgZHaXRIdWIgASgBMAIKJAoKAQIDBAUGBwgJChIIQWNtZTpib2IaBEFjbWUgAigCMAE4KhABGAEgAA%3D%3D"
        val db = newBase()
        // Both accounts are imported and none are skipped.
        assertEquals(TotpImport.Result(2, 0), TotpImport.importText(migration, db.rootGroup))
        // Rebuilt URIs percent-encode the label. Period stays 30 even for HOTP, and only HOTP gets
        // a counter.
        assertEquals(
            listOf(
                "GitHub (alice@example.com)|alice@example.com|otpauth://totp/GitHub%3Aalice%40example.com?secret=JBFHX9CSUMMI2IFV&digits=6&period=30&algorithm=SHA1&issuer=GitHub",
                "Acme (bob)|bob|otpauth://hotp/Acme%3Abob?secret=AEBAGBAFAYDQQCIK&digits=8&period=30&algorithm=SHA256&issuer=Acme&counter=42",
            ),
            db.allEntries().map { "${it.title}|${it.username}|${it.stringField("otp")}" },
        )
    }
}
