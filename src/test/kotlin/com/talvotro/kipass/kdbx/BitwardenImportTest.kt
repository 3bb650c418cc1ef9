package com.talvotro.kipass.kdbx

import com.talvotro.kipass.kdbx.KdbxDatabase.CipherOption
import com.talvotro.kipass.kdbx.KdbxDatabase.KdfOption
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Bitwarden JSON exports, plain and password-protected, through the VaultImport entry point. */
class BitwardenImportTest {

    private fun newRoot(): KdbxGroup =
        KdbxDatabase.create("Base", KdbxCredentials("x".toCharArray()), CipherOption.AES256, KdfOption.AESKDF,
            argon2MemoryMiB = 8, argon2Iterations = 1).rootGroup

    private fun fixture(name: String) = javaClass.getResourceAsStream("/fixtures/import/$name")!!.readBytes()

    /** Both fixtures hold the same two items: a login in folder "Work" and a card at the top. */
    private fun assertImported(root: KdbxGroup) {
        val mail = root.subgroups.single { it.name == "Work" }.entries.single()
        assertEquals(listOf("Mail", "bob", "s3cret", "https://mail.example.com", "work mail"),
            listOf(mail.title, mail.username, mail.password, mail.url, mail.notes))
        assertEquals("otpauth://totp/Mail:bob?secret=JBSWY3DPEHPK3PXP", mail.stringField("otp"))
        assertEquals(listOf("https://mail.example.com", "https://webmail.example.com"), mail.allURLs)
        assertTrue(mail.customFields.single { it.key == "PIN" }.isProtected)
        assertEquals("IT", mail.stringField("Dept"))
        val visa = root.entries.single()
        assertEquals("Visa", visa.title)
        assertEquals("4111111111111111", visa.stringField("number"))
        assertTrue(visa.customFields.single { it.key == "code" }.isProtected)
    }

    @Test
    fun `a plain export imports logins, custom fields and folder groups`() {
        val root = newRoot()
        val out = VaultImport.detectAndImport(fixture("bitwarden.json"), root)
        assertEquals(listOf("Bitwarden", "2", "0"), listOf(out.format, "${out.imported}", "${out.skipped}"))
        assertFalse(out.needsPassword)
        assertImported(root)
    }

    @Test
    fun `a password-protected export asks for the password and imports with it`() {
        val bytes = fixture("bitwarden-encrypted.json")
        assertTrue(VaultImport.needsPassword(bytes))
        val asked = VaultImport.detectAndImport(bytes, newRoot())
        assertTrue(asked.needsPassword)
        assertEquals(0, asked.imported)

        val root = newRoot()
        val out = VaultImport.detectAndImport(bytes, root, "pw")
        assertEquals(listOf("Bitwarden", "2", "false"), listOf(out.format, "${out.imported}", "${out.needsPassword}"))
        assertImported(root)
    }

    @Test
    fun `a wrong export password fails without importing`() {
        val root = newRoot()
        assertFailsWith<BitwardenEncrypted.DecryptionException> {
            VaultImport.detectAndImport(fixture("bitwarden-encrypted.json"), root, "wrong")
        }
        assertTrue(root.entries.isEmpty() && root.subgroups.isEmpty())
    }
}
