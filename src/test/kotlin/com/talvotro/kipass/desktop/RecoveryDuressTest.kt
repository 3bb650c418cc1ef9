package com.talvotro.kipass.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.RecoveryVault
import com.talvotro.kipass.kdbx.ShamirFormat
import com.talvotro.kipass.kdbx.allEntries
import java.io.File
import java.nio.file.Files
import javax.swing.text.View
import javax.swing.text.html.ImageView
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The recovery key made in Settings, the duress password and erase code, and erase after N wrong passwords. */
@OptIn(ExperimentalTestApi::class)
class RecoveryDuressTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            // The recovery, duress and decoy stores and Prefs live under user.home.
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
        }
    }

    private val dir: File = Files.createTempDirectory("kipass-guard").toFile()

    @AfterEach
    fun closeAll() = VaultSessions.lockAll()

    private fun base(name: String, password: String): Vault {
        val creds = KdbxCredentials(password.toCharArray())
        val db = KdbxDatabase.create(name, creds, kdf = KdbxDatabase.KdfOption.AESKDF)
        db.rootGroup.addEntry("Mail", "bob", "s3cret")
        val file = File(dir, "$name.kdbx").absoluteFile.also { it.writeBytes(db.serialize()) }
        return Vault(file, db, KdbxCredentials(password.toCharArray()))
    }

    @Test
    fun `a recovery key made as Settings makes it opens the base on the open screen, which logs it`() =
        runComposeUiTest {
            val v = base("rec", "pw")
            // busy starts true. The call must clear it and bump rev exactly once.
            val busy = mutableStateOf(true)
            val hex = mutableStateOf("")
            val rev = mutableStateOf(0)
            runBlocking { settingsRecoveryHex(v.credentials, v.file.absolutePath, busy, hex, rev) }
            assertFalse(busy.value)
            assertEquals(1, rev.value)
            // 64 hex characters, that is 32 bytes of key.
            assertEquals(64, hex.value.length)

            // Typed back in groups, as Settings shows it.
            val typed = hex.value.uppercase().chunked(8).joinToString(" ")
            assertEquals("pw", recoveryUnlockRecord(v.file, typed)!!.password)
            // A key other than the real one finds no record, and the unlock fails.
            assertNull(recoveryUnlockRecord(v.file, "00".repeat(32)))
            assertTrue(runBlocking { recoveryKeyUnlock(v.file, "00".repeat(32)) }.isFailure)
            // Cleared so the BASE_OPENED event waited for below can only come from this opening.
            AuditLog.clear()
            val shown = mutableStateOf(true)
            setContent { if (shown.value) RecoveryUnlockOptions(v.file) {} }
            onNodeWithTag("recovery-key-mode").performClick()
            onNodeWithTag("recovery-key").performTextInput(typed)
            onNodeWithTag("recovery-key-unlock").performClick()
            // The window leaves the open screen as the base joins, before this opening has ended.
            shown.value = false
            waitUntil(timeoutMillis = 20_000) { AuditLog.events().any { it.kind == AuditLog.BASE_OPENED } }
            assertEquals("s3cret", VaultSessions.vaults.single().db.allEntries().single().password)
        }

    @Test
    fun `recovery shares made beside the recovery copy open the base with their bundle and k shares, not with one`() =
        runBlocking {
            val file = base("shared", "pw").file
            val v = VaultSessions.unlock(file, "pw".toCharArray(), null).getOrThrow()
            val bundle = File(dir, "shared.kirec")
            // Two of three shares are needed. The third holder's empty name is stored as is.
            val made = makeRecoveryShares(v, ShamirFormat.SSSS, 2, 3, listOf("Ann", "Bob", ""), bundle)
            VaultSessions.lockAll()
            val stored = KdbxDatabase.load(file.readBytes(), KdbxCredentials("pw".toCharArray()))
            assertEquals(listOf("Ann", "Bob", ""), RecoveryVault.shareRecipients(stored, 0))
            // Two shares in any order suffice: here the third and the first.
            val opened = sharesUnlock(file, listOf(made.parts[2], made.parts[0]), bundle.readBytes()).getOrThrow()
            assertEquals("s3cret", opened.db.allEntries().single().password)
            // One share is below the threshold of 2 and must fail.
            assertTrue(sharesUnlock(file, made.parts.take(1), bundle.readBytes()).isFailure)
        }

    /**
     * Flattens a view tree depth-first, the root first.
     */
    private fun views(v: View): List<View> = listOf(v) + (0 until v.viewCount).flatMap { views(v.getView(it)) }

    @Test
    fun `the recovery copy keeps its holders, prints its shares as QR sheets and is revoked`() = runBlocking {
        val file = base("copied", "pw").file
        fun stored() = KdbxDatabase.load(file.readBytes(), KdbxCredentials("pw".toCharArray()))
        val v = VaultSessions.unlock(file, "pw".toCharArray(), null).getOrThrow()
        val names = listOf("Ann", "Bob", "Cy")
        val (r, saved) = exportRecoveryCopy(v, ShamirFormat.SSSS, 2, 3, false, names, File(dir, "copy.kdbx"))
        assertTrue(saved)
        assertEquals(names, RecoveryVault.copyRecipients(stored()))

        val pane = PrintUtil.htmlPane(recoverySheetsHtml(v, r.format, 2, r.parts!!, names, "how"))
        assertTrue(pane.text.contains("for Cy"))
        // A paragraph makes the views of its images only when laid out, as printing does.
        val root = pane.ui.getRootView(pane).apply { setSize(600f, 3000f) }
        // One QR image per share, three shares.
        assertEquals(3, views(root).filterIsInstance<ImageView>().count { it.image != null })

        assertTrue(revokeRecoveryCopy(v))
        assertNull(RecoveryVault.copyParams(stored()))
    }

    @Test
    fun `the duress password opens the decoy and the erase code erases the base`() = runBlocking {
        val v = base("duress", "real")
        val record = assertNotNull(buildDuressRecord(false, null, "", v, "coerced"))
        assertTrue(duressOk(v, "coerced", record))
        val code = mutableStateOf("wipe")
        val rev = mutableStateOf(0)
        // Saving clears the typed code and bumps rev once.
        saveDuressCode(v.file.absolutePath, "wipe", code, rev)
        assertEquals("", code.value)
        assertEquals(1, rev.value)

        val real = guardedUnlock(v.file, "real".toCharArray(), null).getOrThrow()
        assertFalse(real.isDecoy)
        VaultSessions.lockAll()

        val decoy = guardedUnlock(v.file, "coerced".toCharArray(), null).getOrThrow()
        assertTrue(decoy.isDecoy)
        assertEquals("duress", decoy.displayName)
        assertEquals(File(record.decoyPath), decoy.file)
        assertEquals(listOf("Mail"), decoy.db.allEntries().map { it.title })
        assertTrue(VaultSessions.vaults.single() === decoy)

        // The erase code fails like a wrong password, and the base file is gone.
        val wrong = guardedUnlock(v.file, "nope".toCharArray(), null).exceptionOrNull()
        val erased = guardedUnlock(v.file, "wipe".toCharArray(), null).exceptionOrNull()
        // The erase code must be indistinguishable from a wrong password by its error message.
        assertEquals(wrong?.message, erased?.message)
        assertFalse(v.file.exists())
        // Only the base is erased; the decoy file stays.
        assertTrue(File(record.decoyPath).isFile)
    }

    @Test
    fun `N wrong passwords in a row erase the base when set, a right one starts the count again`() = runBlocking {
        val v = base("count", "pw")
        val path = v.file.absolutePath
        EraseSettings.setThreshold(path, 3)
        assertEquals(3, EraseSettings.threshold(path))
        // Two failures are below the threshold of 3, and the right password then resets the count.
        repeat(2) { assertTrue(guardedUnlock(v.file, "bad".toCharArray(), null).isFailure) }
        assertTrue(guardedUnlock(v.file, "pw".toCharArray(), null).isSuccess)
        VaultSessions.lockAll()
        repeat(2) { assertTrue(guardedUnlock(v.file, "bad".toCharArray(), null).isFailure) }
        // Two more failures after the reset still leave the file.
        assertTrue(v.file.isFile)
        assertTrue(guardedUnlock(v.file, "bad".toCharArray(), null).isFailure)
        assertFalse(v.file.exists())
        // Erasing also clears the threshold.
        assertEquals(0, EraseSettings.threshold(path))
    }
}
