package com.talvotro.kipass.kdbx

import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Secret sharing in its three dialects, the ssss tool's share format, and the recovery copy. */
class ShamirTest {

    /**
     * The bytes follow the pattern 1, 8, 15 and so on, so a wrong rebuild cannot match by chance.
     */
    private val key = ByteArray(32) { (it * 7 + 1).toByte() }

    @Test
    fun `every format rebuilds the key from any k shares and not from fewer`() {
        for (f in ShamirFormat.ALL) {
            val parts = f.splitKey(key, 3, 5)
            assertEquals(5, parts.size)
            // Shares are given out of order to show that both position and order are irrelevant.
            assertContentEquals(key, f.combineKey(listOf(parts[4], parts[0], parts[2])), "$f")
            assertContentEquals(key, f.combineKey(parts.takeLast(3)), "$f")
            // SLIP-39 refuses a short set; SSSS and gfshare carry no check and give other bytes.
            val few = runCatching { f.combineKey(parts.take(2)) }.getOrNull()
            // Below the threshold, a format may either throw or return other bytes, but never the
            // key.
            assertFalse(few != null && few.contentEquals(key), "$f rebuilt the key from 2 of 3 shares")
        }
        // SLIP-39 allows at most 16 shares per group.
        assertFailsWith<Slip39.Slip39Exception> { ShamirFormat.SLIP39.splitKey(key, 2, 17) }
        // "zz" is not hex, so the share is rejected.
        assertFailsWith<SsssSharing.SsssException> { ShamirFormat.SSSS.combineKey(listOf("1-zz", "2-00")) }
    }

    @Test
    fun `shares made by ssss-split combine here`() {
        // ssss-split -t 3 -n 5 -x, secret 000102…1f (with the diffusion layer, 256-bit field)
        val hexShares = listOf(
            "2-05fc46252b7602fe381d358a0ea4dbd56654a7efea84ccc483d6bc1a5f995bb8",
            "5-21b622affc93a69bcd58d8cab63b5a604dd5372cc6d41b89eabb1b2da4c32bed",
            "3-776997bff43a85af2d9a6b940955730f0b53961294be2524bf71ee49935d67f9",
        )
        assertContentEquals(ByteArray(32) { it.toByte() }, ShamirFormat.SSSS.combineKey(hexShares))
        // ssss-split -t 2 -n 3 (text mode), secret "recovery words" (112-bit field)
        val textShares = listOf("3-41180482bf17bc39076448edda9f", "1-e422c46fa34bf53fe4ed0e7e3893")
        assertEquals("recovery words", String(SsssSharing.combine(textShares, false)))
        // Our own lines have the tool's shape: index, dash, the field width in lowercase hex.
        assertTrue(ShamirFormat.SSSS.splitKey(key, 2, 3).all { Regex("[1-3]-[0-9a-f]{64}").matches(it) })
    }

    @Test
    fun `a recovery copy opens with k shares and its credentials come back from a share bundle`() {
        val creds = KdbxCredentials("pw".toCharArray(), byteArrayOf(4, 5, 6))
        // Small Argon2 settings keep key derivation quick.
        val db = KdbxDatabase.create("Base", creds, argon2MemoryMiB = 8, argon2Iterations = 1)
        db.rootGroup.addEntry("Mail", "bob", "s3cret")
        val copy = RecoveryVault.exportCopy(db, creds, ShamirFormat.SSSS, 2, 3, forceNew = true)!!
        val parts = copy.parts!!
        // Two shares in reverse order meet the threshold of 2.
        val copyKey = ShamirFormat.SSSS.combineKey(listOf(parts[2], parts[0]))
        val opened = KdbxDatabase.load(copy.copyData, KdbxCredentials(null, copyKey))
        assertEquals("s3cret", opened.allEntries().single().password)
        // The copy is sealed only by the share key, not by the original credentials.
        assertFailsWith<Exception> { KdbxDatabase.load(copy.copyData, creds) }

        val bundle = RecoveryVault.createShares(creds, 2, 3, ShamirFormat.SLIP39)
        // Dropping one of three leaves exactly the threshold.
        val back = RecoveryVault.recoverCredentials(bundle.bundle, bundle.parts.drop(1))!!
        assertEquals("pw", String(back.password!!))
        assertContentEquals(byteArrayOf(4, 5, 6), back.keyFileData)
        // A single share returns null instead of throwing.
        assertEquals(null, RecoveryVault.recoverCredentials(bundle.bundle, bundle.parts.take(1)))
    }
}
