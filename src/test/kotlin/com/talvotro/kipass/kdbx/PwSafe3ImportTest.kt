package com.talvotro.kipass.kdbx

import com.talvotro.kipass.kdbx.KdbxDatabase.CipherOption
import com.talvotro.kipass.kdbx.KdbxDatabase.KdfOption
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Password Safe v3 import through VaultImport; the fixture's master password is "pw". */
class PwSafe3ImportTest {

    private val sample = javaClass.getResourceAsStream("/fixtures/import/sample.psafe3")!!.readBytes()

    private fun newBase() =
        KdbxDatabase.create("Base", KdbxCredentials("x".toCharArray()), CipherOption.AES256, KdfOption.AESKDF)

    @Test
    fun `imports the entries with their fields and group path`() {
        val db = newBase()
        // The list holds the format name, the imported and skipped counts, and the integrity flag.
        val out = VaultImport.detectAndImport(sample, db.rootGroup, "pw")
        assertEquals(listOf<Any>("Password Safe", 2, 0, false), listOf(out.format, out.imported, out.skipped, out.integrityCheckFailed))
        val mail = db.allEntries().single { it.title == "Mailbox" }
        assertEquals(
            listOf("alice", "s3cret", "https://mail.example.com", "inbox", "alice@example.com"),
            listOf(mail.username, mail.password, mail.url, mail.notes, mail.stringField("Email")),
        )
        // The path starts with the target root's name, followed by the groups stored in the file.
        assertEquals(listOf("Base", "Web", "Mail"), mail.groupPath)
        val bank = db.allEntries().single { it.title == "Bank" }
        // An entry with no group in the file lands directly under the target root.
        assertEquals(listOf<Any>("bob", "1234", listOf("Base")), listOf(bank.username, bank.password, bank.groupPath))
    }

    @Test
    fun `without a password it asks for one and imports nothing`() {
        val db = newBase()
        // With no password given, the import stops before touching the target.
        val out = VaultImport.detectAndImport(sample, db.rootGroup)
        assertTrue(out.needsPassword)
        assertTrue(db.allEntries().isEmpty())
    }

    @Test
    fun `a wrong password fails the integrity check and imports nothing`() {
        val db = newBase()
        val out = VaultImport.detectAndImport(sample, db.rootGroup, "wrong")
        assertTrue(out.integrityCheckFailed)
        assertFalse(out.needsPassword)
        assertEquals(0, out.imported)
        // A failed check leaves no entries and no partial groups behind.
        assertTrue(db.allEntries().isEmpty() && db.rootGroup.subgroups.isEmpty())
    }
}
