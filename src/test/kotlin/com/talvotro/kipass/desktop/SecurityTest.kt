package com.talvotro.kipass.desktop

import androidx.compose.runtime.mutableStateOf
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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

        AuditLog.file.writeText(AuditLog.file.readText().replace("with the PIN", "with the password"))
        assertEquals(AuditIntegrity.BROKEN, AuditLog.verifyIntegrity())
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
