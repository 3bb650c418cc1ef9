package com.talvotro.kipass.desktop

import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import com.sun.jna.platform.unix.LibC
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.allEntries
import java.io.File
import java.nio.file.Files
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Key factors: the software key, the CBOR rules of the FIDO2 client, and the USB keys against stubs/hidkey. */
class HardwareKeyTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            // Prefs, Recents and the software key's fallback file live under user.home.
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
        }
    }

    private val dir: File = Files.createTempDirectory("kipass-keys").toFile()

    @AfterEach
    fun closeAll() = VaultSessions.lockAll()

    private fun base(name: String): Vault {
        val db = KdbxDatabase.create(name, KdbxCredentials("pw".toCharArray()), kdf = KdbxDatabase.KdfOption.AESKDF)
        db.rootGroup.addEntry("Mail", "bob", "s3cret")
        // The path is absolute because the erase settings are keyed by it.
        val file = File(dir, "$name.kdbx").absoluteFile.also { it.writeBytes(db.serialize()) }
        return Vault(file, db, KdbxCredentials("pw".toCharArray()))
    }

    private suspend fun opens(file: File, choice: HardwareChoice) =
        hardwareUnlock(file, "pw".toCharArray(), null, choice).onSuccess { VaultSessions.lockAll() }.isSuccess

    @Test
    fun `the software key joins a base, which then opens with it and not with another, a refusal counting toward erase`() = runBlocking {
        // The software key sits in the OS secret store, outside user.home: one already there is put back.
        val saved = VirtualKey.exportHex()
        try {
            val v = addKeyFactor(base("soft"), KeyFactor.SOFTWARE_KEY).getOrThrow()
            assertNotNull(v.credentials.yubiKeyResponse)
            VaultSessions.lockAll()
            assertTrue(!opens(v.file, HardwareChoice()))
            val opened = hardwareUnlock(v.file, "pw".toCharArray(), null, HardwareChoice(ResponseKey.SOFTWARE)).getOrThrow()
            assertEquals("s3cret", opened.db.allEntries().single().password)
            VaultSessions.lockAll()
            // Replaces the software key with a new one, whose answer no longer matches the base.
            assertTrue(VirtualKey.create())
            assertTrue(!opens(v.file, HardwareChoice(ResponseKey.SOFTWARE)))
            // A refused unlock with a key factor counts toward the erase threshold too.
            EraseSettings.setThreshold(v.file.absolutePath, 1)
            assertTrue(!opens(v.file, HardwareChoice(ResponseKey.SOFTWARE)))
            assertTrue(!v.file.exists())
        } finally {
            if (saved != null) VirtualKey.createFromHex(saved) else VirtualKey.delete()
        }
    }

    @Test
    fun `CBOR heads are shortest, map order is kept and bad lengths are refused`() {
        fun hex(v: Any?) = Cbor.encode(v).joinToString("") { "%02x".format(it) }
        // Values up to 23 fit in the head byte. 24 needs one more byte, 256 two more and 65536
        // four more.
        assertEquals("17", hex(23L))
        assertEquals("1818", hex(24L))
        assertEquals("190100", hex(256L))
        assertEquals("1a00010000", hex(65536L))
        // -1 encodes as major type 1 with the value 0.
        assertEquals("20", hex(-1L))
        // A negative n is encoded as -1 - n: for -25 that is 24, which needs the one-byte
        // follow-up 0x18.
        assertEquals("3818", hex(-25L))
        assertEquals("5818" + "00".repeat(24), hex(ByteArray(24)))
        // The COSE key the client sends: CTAP2 canonical order is the order it is built in.
        assertEquals("a50102033818200121420102224103", hex(mapOf(1L to 2L, 3L to -25L, -1L to 1L, -2L to byteArrayOf(1, 2), -3L to byteArrayOf(3))))
        val back = Cbor.decode(Cbor.encode(mapOf("hmac-secret" to mapOf(1L to true, -2L to ByteArray(32))))) as Map<*, *>
        assertContentEquals(ByteArray(32), (back["hmac-secret"] as Map<*, *>)[-2L] as ByteArray)
        // Declared lengths past the data (truncated, or 2^64-1) fail before any allocation.
        assertFailsWith<IllegalArgumentException> { Cbor.decode(byteArrayOf(0x58, 0x20, 1, 2)) }
        assertFailsWith<IllegalArgumentException> { Cbor.decode(byteArrayOf(0x5b) + ByteArray(8) { -1 }) }
        // The map head declares two pairs, but only one pair follows.
        assertFailsWith<IllegalArgumentException> { Cbor.decode(byteArrayOf(0xa2.toByte(), 1, 2)) }
    }

    @Test
    fun `a challenge-response key and a FIDO2 key join a base, another key's answer is refused`() = runBlocking {
        // The stand-in (stubs/hidkey) is a Linux library built with gcc and libcrypto.
        assumeTrue(Platform.isLinux())
        val build = runCatching {
            ProcessBuilder("sh", "stubs/hidkey/build.sh").redirectErrorStream(true).start()
                .let { p -> p.inputStream.bufferedReader().readText().trim().lines().last().takeIf { p.waitFor() == 0 } }
        }.getOrNull()
        assumeTrue(build != null && File(build, "libhidapi.so").isFile, "stubs/hidkey/build.sh needs gcc and libssl-dev")
        NativeLibrary.addSearchPath("hidapi", build)
        try {
            val v = base("usb")
            // The seed is read before the key factor is added; the challenge-response answer is
            // checked against it.
            val seed = v.db.currentKDFSeed!!
            val cr = addKeyFactor(v, KeyFactor.CHALLENGE_RESPONSE).getOrThrow()
            // HMAC-SHA1 of the salt, as a slot in variable-length mode answers (trailing zero padding cut).
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec("kipass-hidkey-test!\n".toByteArray(), "HmacSHA1")) }
            assertContentEquals(mac.doFinal(seed.dropLastWhile { it == 0.toByte() }.toByteArray()), cr.credentials.yubiKeyResponse)
            val both = addKeyFactor(cr, KeyFactor.FIDO2, "bob").getOrThrow()
            assertNotNull(both.credentials.fido2Secret)
            // The relying party is read back from the saved file's bytes.
            assertEquals(KdbxDatabase.FIDO2_RELYING_PARTY, KdbxDatabase.fido2Factor(both.file.readBytes())?.relyingParty)
            VaultSessions.lockAll()

            assertTrue(opens(both.file, HardwareChoice(ResponseKey.HARDWARE, fido2 = true)))
            // The FIDO2 answer alone does not open a base that also needs the challenge-response.
            assertTrue(!opens(both.file, HardwareChoice(ResponseKey.NONE, fido2 = true)))
            LibC.INSTANCE.setenv("KIPASS_HIDKEY_HMAC_SECRET", "00".repeat(20), 1)
            assertTrue(!opens(both.file, HardwareChoice(ResponseKey.HARDWARE, fido2 = true)))
            LibC.INSTANCE.unsetenv("KIPASS_HIDKEY_HMAC_SECRET")
            LibC.INSTANCE.setenv("KIPASS_HIDKEY_FIDO_SECRET", "11".repeat(32), 1)
            assertTrue(fido2Result(both.file).exceptionOrNull() is Fido2Exception)
            LibC.INSTANCE.unsetenv("KIPASS_HIDKEY_FIDO_SECRET")
            LibC.INSTANCE.setenv("KIPASS_HIDKEY_DEVICES", "none", 1)
            assertTrue(yubiKeyChallengeAttempt(seed).exceptionOrNull() is YubiKeyException)
        } finally {
            // The process environment is shared by every later test, so all three are cleared even
            // after a failure.
            listOf("KIPASS_HIDKEY_HMAC_SECRET", "KIPASS_HIDKEY_FIDO_SECRET", "KIPASS_HIDKEY_DEVICES").forEach { LibC.INSTANCE.unsetenv(it) }
        }
    }
}
