package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.CSVImport
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.MergeChange
import com.talvotro.kipass.kdbx.allEntries
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The File menu's jobs on the open base: import into it, compare, merge and export. */
class FileJobsTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own directory.
     */
    private val dir: File = Files.createTempDirectory("kipass-jobs").toFile()
    private fun creds() = KdbxCredentials("pw".toCharArray())

    private fun vault(name: String, vararg titles: String): Vault {
        val db = KdbxDatabase.create(name, creds(), kdf = KdbxDatabase.KdfOption.AESKDF)
        for (t in titles) db.rootGroup.addEntry(t, "u", "p")
        val file = File(dir, "$name.kdbx").also { it.writeBytes(db.serialize()) }
        return Vault(file, db, creds())
    }

    /**
     * Reads the file back, so the checks see what was saved and not the in-memory base.
     */
    private fun onDisk(v: Vault) = KdbxDatabase.load(v.file.readBytes(), creds()).allEntries().map { it.title }.toSet()

    @Test
    fun `a foreign file is imported into the open base and saved, a protected one asks for its password`() = runBlocking {
        val v = vault("open", "Mail")
        val bytes = javaClass.getResourceAsStream("/fixtures/import/sample.psafe3")!!.readBytes()
        // With an empty password, the protected file asks for its password instead of failing in
        // another way.
        assertTrue(runForeignIntoOpenResult(v, "pwsafe3", bytes, "").exceptionOrNull() is ImportPasswordNeeded)
        // Two entries come in; with the existing "Mail" there are three titles.
        assertEquals(2, runForeignIntoOpenResult(v, "pwsafe3", bytes, "pw").getOrThrow())
        assertEquals(setOf("Mail", "Mailbox", "Bank"), onDisk(v))
    }

    @Test
    fun `compare lists the other base's changes and merge applies them to the file`() = runBlocking {
        val v = vault("mine", "Mail")
        val other = vault("theirs", "Bank")
        val (diff, loaded) = compareDatabase(other.file, "pw", v).getOrThrow()
        // "Bank" is counted whether it is reported as INCOMING or ADDED. Together, the two lists
        // must hold it exactly once.
        assertEquals(listOf("Bank"), diff.of(MergeChange.INCOMING).map { it.title } + diff.of(MergeChange.ADDED).map { it.title })
        assertEquals(1, mergeAndSave(v, loaded, false).added)
        assertEquals(setOf("Mail", "Bank"), onDisk(v))
    }

    @Test
    fun `the CSV export reimports and the kdbx copy opens`() = runBlocking {
        val v = vault("exp", "Mail", "Bank")
        val csv = File(dir, "out.csv")
        assertTrue(exportOk(true, v, csv))
        // Only an import target here; this base is never saved.
        val back = KdbxDatabase.create("back", creds())
        assertEquals(2, CSVImport.importCsv(csv.readText(), back.rootGroup).imported)
        val copy = File(dir, "copy.kdbx")
        assertTrue(exportOk(false, v, copy))
        assertEquals(setOf("Mail", "Bank"), KdbxDatabase.load(copy.readBytes(), creds()).allEntries().map { it.title }.toSet())
    }
}
