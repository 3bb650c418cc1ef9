package com.talvotro.kipass.desktop

import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.attachments
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * An SSH private key held in an entry, in the two forms the SSH agent protocol asks for:
 * [publicKeyBlob], the public key in SSH wire format (what SSH_AGENTC_REMOVE_IDENTITY names and
 * `ssh-add -L` lists), and [addIdentityPayload], the body of SSH_AGENTC_ADD_IDENTITY after its
 * message code: the key type, the private key fields of that type, then [comment].
 */
class SSHKey(val publicKeyBlob: ByteArray, val addIdentityPayload: ByteArray, val comment: String) {
    companion object {
        /**
         * Reads [privateKey]: an OpenSSH key (`BEGIN OPENSSH PRIVATE KEY`), a PEM key (PKCS#1,
         * PKCS#8, EC) or a PuTTY key, of type ed25519, RSA, ECDSA or DSA, decrypted with
         * [passphrase] when it is encrypted. Throws [IllegalArgumentException] for a wrong
         * passphrase and JSch's exception for an unreadable key.
         */
        fun parse(privateKey: ByteArray, passphrase: String, comment: String): SSHKey {
            // A null public key lets JSch derive it from the private key.
            val kp = KeyPair.load(JSch(), privateKey, null)
            try {
                // Only an encrypted key is decrypted. A false result from decrypt means a wrong
                // passphrase, which becomes an IllegalArgumentException.
                require(!kp.isEncrypted || kp.decrypt(passphrase)) { "wrong passphrase" }
                return SSHKey(
                    kp.publicKeyBlob,
                    agentPayload(kp.forSSHAgent(), kp.keyType == KeyPair.ECDSA, comment),
                    comment,
                )
            } finally {
                // This wipes JSch's copy of the key on both paths, including a wrong passphrase.
                kp.dispose()
            }
        }

        /**
         * The key [e] holds, or null when it holds none: its "Private Key" field (the SSH key
         * template), else the first attachment of [db] that holds a private key. The passphrase is
         * the "Passphrase" field, else the entry's password; the comment is the "Comment" field,
         * else the title.
         */
        fun of(db: KdbxDatabase?, e: KdbxEntry): SSHKey? {
            // Null when the entry holds no key. A key that is present but unreadable throws from
            // [parse] instead.
            val key = keyData(db, e) ?: return null
            // An empty "Passphrase" field falls back to the password, so a key with no passphrase
            // is tried with the password.
            val passphrase = e.stringField("Passphrase").ifEmpty { e.password }
            return parse(key, passphrase, e.stringField("Comment").ifEmpty { e.title })
        }

        /** The private key text [e] holds, as [of] finds it, or null; nothing is parsed. */
        fun keyData(db: KdbxDatabase?, e: KdbxEntry): ByteArray? =
            e.stringField("Private Key").takeIf { it.isNotBlank() }?.toByteArray()
                ?: db?.attachments(e)?.map { it.data }?.firstOrNull { isPrivateKey(it) }

        /**
         * JSch's SSH_AGENTC_ADD_IDENTITY body ([payload]: the key type, the key's fields, then the
         * comment, each length-prefixed), mended: an ECDSA key's private value comes as a plain
         * string, which the agent refuses (the protocol wants an mpint, with a leading 0 byte when
         * its top bit is set), and a PKCS#8 key's comment comes empty.
         */
        private fun agentPayload(payload: ByteArray, ecdsa: Boolean, comment: String): ByteArray {
            // This splits the body into its SSH strings: a 4-byte big-endian length, then that
            // many bytes. The loop stops once fewer than 4 bytes remain.
            val fields = mutableListOf<ByteArray>()
            var i = 0
            while (i + 4 <= payload.size) {
                val n = ByteBuffer.wrap(payload, i, 4).int
                fields += payload.copyOfRange(i + 4, i + 4 + n)
                i += 4 + n
            }
            // For ECDSA the fields are the type, curve, public point, private scalar and comment,
            // so index 3 is the scalar. BigInteger(1, …) reads it unsigned. toByteArray adds the 0
            // byte an mpint needs when the top bit is set, e.g. 0x80… becomes 0x00 0x80….
            if (ecdsa) fields[3] = BigInteger(1, fields[3]).toByteArray()
            // The comment is always the last field, so it is overwritten whatever JSch put there.
            fields[fields.lastIndex] = comment.toByteArray()
            return SSHWireWriter().apply { fields.forEach { writeData(it) } }.data
        }

        private fun isPrivateKey(data: ByteArray): Boolean {
            // ISO-8859-1 maps every byte to a char, so binary attachments never fail to decode.
            // Only the first 4096 bytes are looked at.
            val head = String(data, 0, minOf(data.size, 4096), Charsets.ISO_8859_1).trimStart()
            return (head.startsWith("-----BEGIN ") && "PRIVATE KEY-----" in head) ||
                head.startsWith("PuTTY-User-Key-File-")
        }
    }
}
