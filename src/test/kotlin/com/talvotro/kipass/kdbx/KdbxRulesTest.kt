package com.talvotro.kipass.kdbx

import com.talvotro.kipass.kdbx.KdbxDatabase.KdfOption
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The KDBX rules the commands rest on: write/read round trips, merge and CSV. */
class KdbxRulesTest {

    /**
     * Each call builds fresh credentials, so wiping one set never touches the next load.
     */
    private fun creds(pw: String = "pw") = KdbxCredentials(pw.toCharArray())

    /**
     * Every base uses the password "pw", so a serialized copy reloads with creds().
     */
    private fun newBase() = KdbxDatabase.create("Base", creds(), kdf = KdfOption.AESKDF)

    @Test
    fun `a KDBX 3_1 file is rewritten as 4_1 under the same password`() {
        val v3 = javaClass.getResourceAsStream("/fixtures/other-kdbx31-aeskdf.kdbx")!!.readBytes()
        val c = creds()
        val db = KdbxDatabase.load(v3, c)
        // The caller's credentials are wiped before saving; the save below must still produce a
        // file that opens under "pw".
        c.wipe()
        db.allEntries().single().notes = "changed"
        val back = KdbxDatabase.load(db.serialize(), creds())
        assertEquals("4.1", back.getVersion())
        assertEquals("changed", back.allEntries().single().notes)
    }

    @Test
    fun `merge takes the newer side, carries an older-only change and flags a field both changed`() {
        val mine = newBase()
        // The snapshot is taken before the reload, so both copies start from the same history
        // state.
        mine.rootGroup.addEntry("E", "u0", "p0").apply { url = "http://0"; snapshotToHistory() }
        val theirs = KdbxDatabase.load(mine.serialize(), creds())
        // A pause of over a second makes the next edit strictly later, even if times are kept to
        // whole seconds.
        Thread.sleep(1100)
        mine.allEntries().single().apply { username = "uA"; url = "http://a" }
        Thread.sleep(1100)
        theirs.allEntries().single().apply { url = "http://b"; notes = "nB" }
        theirs.rootGroup.addEntry("New", "", "x")

        val preview = diff(mine, theirs)
        // The preview reports E as an incoming change and "New" as added, without changing mine.
        assertEquals(setOf(MergeChange.INCOMING, MergeChange.ADDED), preview.items.map { it.change }.toSet())
        val summary = merge(mine, theirs)

        val e = mine.allEntries().first { it.title == "E" }
        // Username comes from mine, since only mine changed it. URL comes from theirs, since both
        // changed it and theirs is newer. Notes come from theirs, since only theirs changed it.
        assertEquals(listOf("uA", "http://b", "nB"), listOf(e.username, e.url, e.notes))
        // URL is the only field both sides changed, so it is the only conflict.
        assertEquals(listOf("URL"), summary.conflicts.map { it.key })
        assertEquals(1, summary.added)
        assertTrue(mine.allEntries().any { it.title == "New" })
    }

    @Test
    fun `a permanent deletion on one side removes the entry on merge`() {
        val mine = newBase()
        mine.rootGroup.addEntry("Gone", "", "x")
        val theirs = KdbxDatabase.load(mine.serialize(), creds())
        Thread.sleep(1100)
        theirs.permanentlyDelete(theirs.allEntries().single())
        assertEquals(MergeChange.DELETED, diff(mine, theirs).items.single().change)
        assertEquals(1, merge(mine, theirs).deleted)
        assertTrue(mine.allEntries().isEmpty())
    }

    @Test
    fun `merge keeps an older field edit when the newer side changed only its tags`() {
        val mine = newBase()
        mine.rootGroup.addEntry("E", "u0", "p0").snapshotToHistory()
        val theirs = KdbxDatabase.load(mine.serialize(), creds())
        Thread.sleep(1100)
        mine.allEntries().single().username = "uA"
        Thread.sleep(1100)
        theirs.allEntries().single().tags = "work"
        merge(mine, theirs)
        assertEquals(listOf("uA", "work"), mine.allEntries().single().let { listOf(it.username, it.tags) })
    }

    @Test
    fun `a group deleted on one side keeps the entries the other side edited after the deletion`() {
        val mine = newBase()
        mine.rootGroup.addGroup("G").addEntry("E", "u", "p")
        val theirs = KdbxDatabase.load(mine.serialize(), creds())
        Thread.sleep(1100)
        mine.permanentlyDelete(mine.rootGroup.subgroups.single())
        Thread.sleep(1100)
        theirs.allEntries().single().notes = "later"
        // This copy still holds the group and the "later" note, so it can delete the group after
        // that edit.
        val other = KdbxDatabase.load(theirs.serialize(), creds())
        merge(mine, theirs)
        assertEquals("later", mine.allEntries().single().notes)

        // The other way round: their deletion is older than our edit.
        other.permanentlyDelete(other.rootGroup.subgroups.single())
        Thread.sleep(1100)
        theirs.allEntries().single().notes = "latest"
        // Theirs' edit is newer than the deletion in other, so nothing is removed.
        assertEquals(0, merge(theirs, other).deleted)
        assertEquals("latest", theirs.allEntries().single().notes)
    }

    @Test
    fun `CSV undoes the formula guard only for the app's own export`() {
        val db = newBase()
        // A password that begins with "=" is what the export guards against formula injection.
        db.rootGroup.addGroup("Work").addEntry("Calc", "u", "=1+1")
        val csv = DatabaseExport.csv(db.rootGroup)
        val into = newBase()
        assertEquals(CSVImport.Result(1, 0), CSVImport.importCsv(csv, into.rootGroup))
        val e = into.allEntries().single()
        assertEquals("=1+1", e.password)
        assertEquals(listOf("Work"), into.rootGroup.subgroups.map { it.name })

        val foreign = newBase()
        // This CSV does not have the app's own shape, so the leading apostrophe stays part of the
        // password.
        CSVImport.importCsv("name,username,password\nSite,me,'kept\n", foreign.rootGroup)
        assertEquals("'kept", foreign.allEntries().single().password)
    }

    @Test
    fun `a 32-byte key file is not wiped by the key derivation`() {
        // If key derivation wiped this 32-byte array, the second credentials would carry other
        // bytes and the load would fail.
        val kf = ByteArray(32) { 7 }
        val db = KdbxDatabase.create("K", KdbxCredentials(null, kf), kdf = KdfOption.AESKDF)
        assertNull(runCatching { KdbxDatabase.load(db.serialize(), KdbxCredentials(null, kf)) }.exceptionOrNull())
    }
}
