package com.talvotro.kipass.kdbx

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.json.JSONObject

/**
 * Import a password-protected Bitwarden JSON export (`"encrypted": true, "passwordProtected": true`).
 *
 * The export password gives a 32-byte master key (kdfType 0: PBKDF2-SHA256 over the salt string;
 * kdfType 1: Argon2id over SHA-256 of the salt string, kdfMemory in MiB), which HKDF-Expand
 * (SHA-256, info "enc" / "mac") stretches into the AES-256 and HMAC keys. `encKeyValidation_DO_NOT_EDIT`
 * and `data` are EncStrings `2.<iv>|<ciphertext>|<mac>` (AES-256-CBC, HMAC-SHA256 over iv||ciphertext).
 * The decrypted `data` is a plain export, handed to [BitwardenImport].
 */
object BitwardenEncrypted {

    /** Thrown when the export password is wrong (MAC mismatch) or the file can't be decrypted. */
    class DecryptionException(message: String) : Exception(message)

    /** True for a password-protected export; never throws. */
    fun isEncrypted(text: String): Boolean {
        // Cheap pre-check so ordinary JSON isn't parsed a second time.
        if (!text.contains("passwordProtected") || !JsonSafety.depthOK(text)) return false
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return false
        return root.optBoolean("encrypted", false) && root.optBoolean("passwordProtected", false)
    }

    fun importEncryptedJson(text: String, password: String, into: KdbxGroup): BitwardenImport.Result {
        if (!JsonSafety.depthOK(text)) throw DecryptionException("Bitwarden export is not valid JSON")
        val root = runCatching { JSONObject(text) }.getOrNull()
            ?: throw DecryptionException("Bitwarden export is not valid JSON")
        val salt = root.optString("salt", "")
        if (salt.isEmpty()) throw DecryptionException("Bitwarden export has no salt")
        val master = masterKey(root, password, salt)
        val encKey = hkdfExpand(master, "enc")
        val macKey = hkdfExpand(master, "mac")
        // The validation string is checked first so a wrong password fails before touching `data`.
        decrypt(root.optString("encKeyValidation_DO_NOT_EDIT", ""), encKey, macKey)
        // decodeToString replaces malformed UTF-8 with U+FFFD instead of throwing.
        val plain = decrypt(root.optString("data", ""), encKey, macKey).decodeToString()
        return BitwardenImport.importJson(plain, into)
    }

    /** Derive the 32-byte master key; KDF costs are capped so a crafted file can't hang the app. */
    private fun masterKey(root: JSONObject, password: String, salt: String): ByteArray {
        // A missing kdfIterations reads as 0, which both KDF branches reject.
        val iterations = root.optInt("kdfIterations", 0)
        // A missing kdfType defaults to 0, so the file is treated as PBKDF2.
        return when (root.optInt("kdfType", 0)) {
            0 -> {
                if (iterations !in 1..2_000_000) {
                    throw DecryptionException("Unsupported PBKDF2 iteration count: $iterations")
                }
                // The salt string's UTF-8 bytes are used as they stand (not decoded). The 256 is
                // the key length in bits, giving 32 bytes.
                val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(Charsets.UTF_8), iterations, 256)
                try {
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
                } finally { spec.clearPassword() }
            }
            1 -> {
                val memoryMiB = root.optInt("kdfMemory", 0)
                val parallelism = root.optInt("kdfParallelism", 0)
                // With the 1024 MiB cap, withMemoryAsKB gets at most 1024 * 1024 = 1,048,576 KiB,
                // which fits an Int.
                if (iterations !in 1..100 || memoryMiB !in 1..1024 || parallelism !in 1..16) {
                    throw DecryptionException("Unsupported Argon2 parameters")
                }
                val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                    .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                    .withSalt(MessageDigest.getInstance("SHA-256").digest(salt.toByteArray(Charsets.UTF_8)))
                    .withIterations(iterations).withMemoryAsKB(memoryMiB * 1024).withParallelism(parallelism)
                    .build()
                val gen = Argon2BytesGenerator().apply { init(params) }
                ByteArray(32).also { gen.generateBytes(password.toByteArray(Charsets.UTF_8), it) }
            }
            else -> throw DecryptionException("Unsupported Bitwarden KDF type")
        }
    }

    /** HKDF-Expand only (the master key is already uniform), 32 bytes out. */
    private fun hkdfExpand(prk: ByteArray, info: String): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        // skipExtract uses the master key directly as the PRK. The same key with "enc" and "mac"
        // gives two unrelated 32-byte keys.
        gen.init(HKDFParameters.skipExtractParameters(prk, info.toByteArray(Charsets.UTF_8)))
        return ByteArray(32).also { gen.generateBytes(it, 0, 32) }
    }

    /** Verify (constant time) then decrypt a type-2 EncString. */
    private fun decrypt(encString: String, encKey: ByteArray, macKey: ByteArray): ByteArray {
        if (!encString.startsWith("2.")) throw DecryptionException("Unsupported Bitwarden encryption type")
        // "2.a|b|c" splits into three parts; extra or missing separators are rejected below.
        val parts = encString.substring(2).split('|')
        if (parts.size != 3) throw DecryptionException("Malformed Bitwarden encrypted value")
        val (iv, ct, mac) = try {
            parts.map { Base64.getDecoder().decode(it) }
        } catch (e: IllegalArgumentException) {
            throw DecryptionException("Malformed Bitwarden encrypted value")
        }
        // The MAC covers iv followed by ct and is checked before any decryption, so altered data
        // never reaches the cipher.
        val expected = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(macKey, "HmacSHA256")); doFinal(iv + ct) }
        // A MAC of the wrong length (truncated or empty) compares unequal.
        if (!MessageDigest.isEqual(expected, mac)) {
            throw DecryptionException("Wrong password for the Bitwarden export (or the file is damaged)")
        }
        return try {
            Cipher.getInstance("AES/CBC/PKCS5Padding")
                .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(encKey, "AES"), IvParameterSpec(iv)) }
                .doFinal(ct)
        } catch (e: Exception) {
            // Passing the MAC still leaves cipher failures such as an IV that isn't 16 bytes or
            // bad padding; all of them map to this one exception.
            throw DecryptionException("Bitwarden export could not be decrypted")
        }
    }
}
