package com.talvotro.kipass.desktop

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.MouseButton
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.allEntries
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Editing an entry, saving the base (with merge-on-save) and the recycle bin, through the window. */
@OptIn(ExperimentalTestApi::class)
class EntrySaveTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            // Prefs and backups written by this class go to a home of its own.
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
        }
    }

    private val dir: File = Files.createTempDirectory("kipass-save").toFile()
    private fun creds() = KdbxCredentials("pw".toCharArray())

    /**
     * Run both before and after, so no vault left open by another class leaks in or out.
     */
    @BeforeEach
    @AfterEach
    fun closeAll() = VaultSessions.lockAll()

    private fun base(): File {
        val db = KdbxDatabase.create("s", creds(), kdf = KdbxDatabase.KdfOption.AESKDF)
        db.rootGroup.addEntry("Mail", "bob", "s3cret")
        return File(dir, "s.kdbx").also { it.writeBytes(db.serialize()) }
    }

    @Test
    fun `an edited entry is saved to the file, keeping its history and a change made on disk meanwhile`() = runComposeUiTest {
        val file = base()
        StartupOpen.file = file
        setContent { WindowBody(lightColorScheme(), true, false, false, false, onClosePanes = {}) }
        onNodeWithTag("password").performTextInput("pw")
        onNodeWithTag("unlock").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithTag("entry:Mail").fetchSemanticsNodes().isNotEmpty() }

        // Another program changes the file while it is open here.
        val other = KdbxDatabase.load(file.readBytes(), creds())
        other.rootGroup.addEntry("FromDisk", "", "d")
        file.writeBytes(other.serialize())

        onNodeWithTag("entry:Mail").performClick()
        onNodeWithTag("edit-notes").performTextInput("hello")
        onNodeWithTag("apply").performScrollTo().performClick()
        onNodeWithTag("save").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Saved").fetchSemanticsNodes().isNotEmpty() }

        val saved = KdbxDatabase.load(file.readBytes(), creds())
        val mail = saved.allEntries().single { it.title == "Mail" }
        assertEquals("hello", mail.notes)
        // The edit leaves one history item, the entry as it was before.
        assertEquals(1, mail.history.size)
        // FromDisk survives, so the save merged the disk's change rather than writing over it.
        assertEquals(setOf("Mail", "FromDisk"), saved.allEntries().map { it.title }.toSet())

        // A change on disk that won't open with this base's password is not overwritten.
        val otherPassword = KdbxCredentials("other".toCharArray())
        // A fresh base under another password, which the open vault can't read to merge.
        val rewritten = KdbxDatabase.create("s", otherPassword, kdf = KdbxDatabase.KdfOption.AESKDF).serialize()
        file.writeBytes(rewritten)
        onNodeWithTag("edit-notes").performTextInput(" again")
        onNodeWithTag("apply").performScrollTo().performClick()
        onNodeWithTag("save").performClick()
        waitUntil(timeoutMillis = 20_000) {
            onAllNodesWithText("Could not save", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // The save failed and left these bytes untouched.
        assertTrue(rewritten.contentEquals(file.readBytes()))
    }

    @Test
    fun `pruning one base's backups leaves those of a base whose name starts the same`() {
        // The second write, for "s" with 0, is the one that prunes; "s-old" begins with "s" yet
        // its single backup must stay.
        BackupStore.write("s-old", byteArrayOf(1), 5)
        BackupStore.write("s", byteArrayOf(2), 0)
        assertEquals(1, BackupStore.list("s-old").size)
    }

    @Test
    fun `the recycle bin shows deleted entries, restores them and empties`() = runComposeUiTest {
        val db = KdbxDatabase.create("r", creds(), kdf = KdbxDatabase.KdfOption.AESKDF)
        val work = db.rootGroup.addGroup("Work")
        work.addEntry("Jira", "", "j")
        work.addEntry("Wiki", "", "w")
        val v = Vault(File(dir, "r.kdbx"), db, creds())
        // Changing the second argument after the deletes is how this test reaches the bin's
        // entries for Restore.
        val bin = androidx.compose.runtime.mutableStateOf(0)
        setContent { BrowseScreen(v, bin.value) {} }
        fun menu(entry: String, item: String) {
            onNodeWithTag("entry:$entry").performMouseInput { moveTo(center); press(MouseButton.Secondary); release(MouseButton.Secondary) }
            onNodeWithText(item).performClick()
            waitForIdle()
        }
        menu("Jira", "Delete")
        menu("Wiki", "Delete")
        bin.value++
        waitForIdle()
        menu("Jira", "Restore")
        assertEquals(listOf("Jira"), work.entries.map { it.title })
        onNodeWithTag("empty-bin").performClick()
        waitForIdle()
        // After emptying, only the restored Jira is left outside the bin, and Wiki is gone from
        // the base.
        assertEquals(listOf("Jira"), db.allEntries().filterNot { db.isInRecycleBin(it) }.map { it.title })
        assertTrue(db.allEntries().none { it.title == "Wiki" })
    }
}
