package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.MouseButton
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.addAttachment
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The audit log's chained records, the OS secret store and generated key files. */
class SecurityTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
        }
    }

    private val dir: File = Files.createTempDirectory("kipass-security").toFile()

    @Test
    fun `the audit log chains its records and the check catches an edited log file`() {
        AuditLog.clear()
        AuditLog.record(AuditLog.BASE_OPENED, "Base", method = "with the PIN")
        AuditLog.record(AuditLog.AUTO_TYPED, "Base", "Mail", itemUuid = "c0ffee")
        val stored = JSONArray(AuditLog.file.readText())
        val (first, second) = (0 until stored.length()).map { stored.getJSONObject(it) }
        assertEquals(listOf("baseOpened", "Base", "with the PIN"), listOf(first.getString("kind"), first.getString("base"), first.getString("detail")))
        assertEquals(listOf("autoTyped", "Mail", "c0ffee"), listOf(second.getString("kind"), second.getString("entry"), second.getString("entryId")))
        val e1 = AuditEvent(first.getLong("date"), "baseOpened", "Base", detail = "with the PIN")
        val e2 = AuditEvent(second.getLong("date"), "autoTyped", "Base", "Mail", entryId = "c0ffee")
        assertEquals(AuditLog.chainHashFor(AuditLog.GENESIS_HASH, e1), first.getString("chainHash"))
        assertEquals(AuditLog.chainHashFor(first.getString("chainHash"), e2), second.getString("chainHash"))
        assertEquals(AuditIntegrity.OK, AuditLog.verifyIntegrity())

        AuditLog.file.writeText(AuditLog.file.readText().replace("c0ffee", "decaf"))
        assertEquals(AuditIntegrity.BROKEN, AuditLog.verifyIntegrity())
        AuditLog.clear()
    }

    @Test
    fun `the audit log verifies after its oldest records are pruned and leaves an unreadable file alone`() {
        AuditLog.clear()
        val old = AuditEvent(System.currentTimeMillis() - 100L * 24 * 60 * 60 * 1000, "baseOpened", "Base")
        val oldHash = AuditLog.chainHashFor(AuditLog.GENESIS_HASH, old)
        val recent = AuditEvent(System.currentTimeMillis() - 1000, "copied", "Base", "Mail")
        val stored = JSONArray()
        for ((e, h) in listOf(old to oldHash, recent to AuditLog.chainHashFor(oldHash, recent))) stored.put(
            JSONObject(mapOf("date" to e.date, "kind" to e.kind, "base" to e.base, "entry" to e.entry))
                .put("chainHash", h),
        )
        AuditLog.file.writeText(stored.toString())
        assertEquals(AuditIntegrity.OK, AuditLog.verifyIntegrity())
        AuditLog.record(AuditLog.PRINTED, "Base")
        assertEquals(listOf("printed", "copied"), AuditLog.events().map { it.kind })
        assertEquals(AuditIntegrity.OK, AuditLog.verifyIntegrity())

        val broken = """[{"date": 1, "kind": "copied"}, {"date": """
        AuditLog.file.writeText(broken)
        assertEquals(AuditIntegrity.BROKEN, AuditLog.verifyIntegrity())
        AuditLog.record(AuditLog.PRINTED, "Base")
        assertEquals(broken, AuditLog.file.readText())
        AuditLog.clear()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the audit log records what is done in an open base and its chain stays intact`() = runComposeUiTest {
        assumeTrue(System.getenv("DISPLAY") != null, "needs an X display")
        AuditLog.clear()
        val creds = KdbxCredentials("pw".toCharArray())
        val db = KdbxDatabase.create("Audit", creds, kdf = KdbxDatabase.KdfOption.AESKDF)
        val mail = db.rootGroup.addEntry("Mail", "bob", "s3cret")
        db.addAttachment("note.txt", "hi".toByteArray(), mail)
        db.rootGroup.addEntry("Bank", "al", "z")
        val v = Vault(File(dir, "audit.kdbx").also { it.writeBytes(db.serialize()) }, db, creds)
        val out = File(dir, "note.txt")
        var screen by mutableStateOf("browse")
        setContent {
            when (screen) {
                "browse" -> BrowseScreen(v) {}
                "attachments" -> AttachmentsSection(db, mail, false, pickSaveFile = { _, _ -> out }) {}
                else -> QrScreen()
            }
        }
        // The entry pane: open, reveal and copy the password; then delete another entry.
        Prefs.accessibilityEnhancements = true
        onNodeWithTag("entry:Mail").performClick()
        onNodeWithContentDescription("Show").performClick()
        onNodeWithTag("copy-password").performClick()
        Prefs.accessibilityEnhancements = false
        onNodeWithTag("entry:Bank").performMouseInput {
            moveTo(center); press(MouseButton.Secondary); release(MouseButton.Secondary)
        }
        onNodeWithText("Delete").performClick()
        screen = "attachments"
        onNodeWithTag("attachment-menu:note.txt").performClick()
        onNodeWithTag("attachment_save_as").performClick()
        screen = "qr"
        onNodeWithTag("qr-text").performTextInput("https://example.org")
        mainClock.advanceTimeBy(1500)
        waitUntil(timeoutMillis = 3000) { AuditLog.events().any { it.kind == AuditLog.QR_DISPLAYED } }
        // The File menu's jobs.
        runBlocking {
            val psafe = javaClass.getResourceAsStream("/fixtures/import/sample.psafe3")!!.readBytes()
            runForeignIntoOpenResult(v, "pwsafe3", psafe, "pw").getOrThrow()
            mergeAndSave(v, KdbxDatabase.create("Other", creds).apply { rootGroup.addEntry("Shop", "s", "p") }, false)
            assertTrue(exportOk(true, v, File(dir, "audit.csv")))
        }
        val events = AuditLog.events()
        assertEquals(
            setOf(
                AuditLog.ENTRY_VIEWED, AuditLog.PASSWORD_REVEALED, AuditLog.COPIED, AuditLog.DELETED,
                AuditLog.ATTACHMENT_EXPORTED, AuditLog.QR_DISPLAYED,
                AuditLog.IMPORTED, AuditLog.MERGED, AuditLog.EXPORTED,
            ),
            events.map { it.kind }.toSet(),
        )
        val copied = events.first { it.kind == AuditLog.COPIED }
        assertEquals(listOf("Audit", "Mail"), listOf(copied.base, copied.entry))
        assertEquals("Bank", events.single { it.kind == AuditLog.DELETED }.entry)
        assertEquals(AuditIntegrity.OK, AuditLog.verifyIntegrity())
        AuditLog.clear()
    }

    @Test
    fun `a password remembered in the OS secret store is recalled and forgotten`() = runBlocking {
        val store = SecureStore.instance
        assumeTrue(store is LinuxSecretServiceStore, "no secret-tool with a D-Bus session in this JVM")
        val base = File(dir, "remembered.kdbx")
        assumeTrue(rememberSecret(store, base, "s3cret pw"), "the keyring did not store the secret")
        assertTrue(SecureStore.getInstance().hasSecret(base.absolutePath))
        assertEquals("s3cret pw", helloSecret(store, base))
        store.forget(base.absolutePath)
        assertFalse(store.hasSecret(base.absolutePath))
        assertNull(helloSecret(store, base))
    }

    @Test
    fun `after a start the remembered password is offered once the base was opened, unless Settings says not to ask`() =
        runBlocking {
            val base = File(dir, "restart.kdbx")
            val db = KdbxDatabase.create("Restart", KdbxCredentials("pw".toCharArray()), kdf = KdbxDatabase.KdfOption.AESKDF)
            base.writeBytes(db.serialize())
            Prefs.requirePasswordAfterRestart = false
            assertTrue(VaultSessions.rememberedPasswordOffered(base))
            Prefs.requirePasswordAfterRestart = true
            assertFalse(VaultSessions.rememberedPasswordOffered(base))
            VaultSessions.unlock(base, "pw".toCharArray(), null).getOrThrow()
            VaultSessions.lockAll()
            assertTrue(VaultSessions.rememberedPasswordOffered(base))
        }

    @Test
    fun `a generated key file opens its base, another does not, and none is overwritten`() = runBlocking {
        val key = writeGeneratedKeyFile(File(dir, "base.keyx")).getOrThrow()
        val before = key.readBytes()
        assertTrue(writeGeneratedKeyFile(key).isFailure)
        assertTrue(before.contentEquals(key.readBytes()))
        val target = File(dir, "base.kdbx")
        createNewDatabase("Keyed", KdbxCredentials(null, key.readBytes()), target, mutableStateOf(null)) {
            it.setKDF(KdbxDatabase.KdfOption.ARGON2ID, 8, 2)
        }.getOrThrow()
        val other = writeGeneratedKeyFile(File(dir, "other.keyx")).getOrThrow()
        assertTrue(VaultSessions.unlock(target, CharArray(0), other).isFailure)
        assertEquals("Keyed", VaultSessions.unlock(target, CharArray(0), key).getOrThrow().db.databaseName)
        VaultSessions.lockAll()
    }
}
