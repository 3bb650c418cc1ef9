package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.MergeSummary

/**
 * Platform-neutral LAN sync engine. The two devices exchange their full
 * database; each merges the other's through the supplied merge callback.
 *
 * Transport-agnostic: it talks only to [LanSyncChannel] and drives the merge
 * through callbacks.
 */
class LanSyncEngine(
    private val channel: LanSyncChannel,
    private val credentials: KdbxCredentials,
) {
    /**
     * The result of merging the peer's database into this one.
     */
    class Outcome(val summary: MergeSummary)

    private class Handshake(val key: ByteArray, val sas: String, val transcript: ByteArray)

    private suspend fun handshake(isInitiator: Boolean): Handshake {
        val (priv, myPub) = LanSyncCrypto.generateKeyPair()
        channel.send(myPub)
        val peerPub = channel.receive()
        /**
         * The public keys are 32 bytes. A frame of any other length ends the handshake before the
         * shared secret is derived.
         */
        if (peerPub.size != 32) throw LanSyncException(LanSyncException.Code.HANDSHAKE_FAILED)
        val shared = try {
            LanSyncCrypto.sharedSecret(priv, peerPub)
        } catch (e: Exception) {
            throw LanSyncException(LanSyncException.Code.HANDSHAKE_FAILED)
        }
        /**
         * Both peers must build the transcript in the same order, with the initiator's key first,
         * or their session keys and SAS strings differ.
         */
        val transcript = if (isInitiator) LanSyncCrypto.transcript(myPub, peerPub)
        else LanSyncCrypto.transcript(peerPub, myPub)
        val k = LanSyncCrypto.sessionKey(
            shared,
            LanSyncCrypto.proofKey(credentials),
            transcript,
        )
        return Handshake(k, LanSyncCrypto.sas(shared, transcript), transcript)
    }

    private suspend fun sendSealed(data: ByteArray, key: ByteArray) =
        channel.send(LanSyncCrypto.seal(data, key))

    private suspend fun receiveSealed(key: ByteArray): ByteArray {
        val frame = channel.receive()
        return try {
            LanSyncCrypto.open(frame, key)
        } catch (e: LanSyncException) {
            throw e
        } catch (e: Exception) {
            throw LanSyncException(LanSyncException.Code.HANDSHAKE_FAILED)
        }
    }

    /**
     * Mutual proof that the two peers hold the SAME base database. The side with
     * [sendFirst] sends its proof first; the other verifies before replying. A
     * mismatch (different base) makes both reject before any database is sent.
     */
    private suspend fun exchangeProof(h: Handshake, sendFirst: Boolean) {
        val mine = LanSyncCrypto.sameBaseProof(h.transcript, credentials)
        if (sendFirst) {
            sendSealed(mine, h.key)
            val theirs = receivePeerProof(h)
            if (!LanSyncCrypto.verifySameBaseProof(theirs, h.transcript, credentials))
                throw LanSyncException(LanSyncException.Code.BASE_MISMATCH)
        } else {
            val theirs = receivePeerProof(h)
            if (LanSyncCrypto.verifySameBaseProof(theirs, h.transcript, credentials)) {
                sendSealed(mine, h.key)
            } else {
                // An empty sealed frame stands in for a proof so the initiator's wait on receive
                // ends with a failed verification.
                runCatching { sendSealed(ByteArray(0), h.key) }
                throw LanSyncException(LanSyncException.Code.BASE_MISMATCH)
            }
        }
    }

    /** A failure to receive or open the peer's proof is reported as a base mismatch,
     * after a best-effort one-byte notice to the peer. */
    private suspend fun receivePeerProof(h: Handshake): ByteArray = try {
        receiveSealed(h.key)
    } catch (e: Exception) {
        // This raw one-byte frame is not sealed, so the peer's open fails and it also stops,
        // treating the failure as a base mismatch.
        runCatching { channel.send(byteArrayOf(0)) }
        throw LanSyncException(LanSyncException.Code.BASE_MISMATCH)
    }

    /**
     * Initiator: checks the SAS entered by the user, exchanges the same-base
     * proof (sending first), then sends its database and merges the one sent back.
     */
    suspend fun runInitiator(
        enterSas: suspend () -> String?,
        serialize: () -> ByteArray,
        merge: (ByteArray) -> MergeSummary,
    ): Outcome {
        val h = handshake(true)
        // A null from enterSas means the user cancelled, and nothing has been sent past the public
        // key.
        val entered = enterSas() ?: throw LanSyncException(LanSyncException.Code.CANCELLED)
        // The initiator only sends after the user has typed in the SAS the responder displays, so
        // a key swapped in transit is caught before any database leaves this device.
        if (!LanSyncCrypto.constantTimeEquals(entered, h.sas))
            throw LanSyncException(LanSyncException.Code.SAS_MISMATCH)
        exchangeProof(h, sendFirst = true)
        sendSealed(serialize(), h.key)
        val theirs = receiveSealed(h.key)
        return Outcome(merge(theirs))
    }

    /** Responder: shows the SAS, verifies the peer's same-base proof before replying, then merges and sends back. */
    suspend fun runResponder(
        showSas: (String) -> Unit,
        merge: (ByteArray) -> MergeSummary,
        serialize: () -> ByteArray,
    ): Outcome {
        val h = handshake(false)
        showSas(h.sas)
        exchangeProof(h, sendFirst = false)
        val theirs = receiveSealed(h.key)
        // Merging before the reply means the initiator receives the responder's database with its
        // own changes already merged in.
        val summary = merge(theirs)
        sendSealed(serialize(), h.key)
        return Outcome(summary)
    }
}
