package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.MergeSummary

/**
 * Synchronisation LAN de deux bases KiPass, indépendante du transport : toute
 * la crypto pair-à-pair vient de [LanSyncCrypto] ; ce moteur n'ajoute que
 * l'orchestration (SAS → preuve de base → échange de `.kdbx` scellés → fusion
 * → renvoi). Le Desktop peut occuper les DEUX rôles :
 *
 *  - [runInitiator] : le poste saisit le SAS affiché par le pair ([enterSas]),
 *    puis les deux prouvent qu'ils partagent la même base maître
 *    ([exchangeProof]) ; ensuite le poste ENVOIE sa base, REÇOIT la base
 *    fusionnée du pair et la FUSIONNE.
 *  - [runResponder] : le poste AFFICHE le SAS que le pair recopie. Il prouve la
 *    base, REÇOIT la base du pair, la FUSIONNE, puis renvoie SA base fusionnée.
 *
 * Séquence commune : generateKeyPair → send(publicKey) → receive(peerPublicKey)
 * → X25519 → transcript ordonné selon le rôle → proofKey → sessionKey/sas.
 *
 * Le [LanSyncChannel] est fourni par l'appelant ; [serialize] / [merge] sont
 * injectés (E/S `.kdbx` côté appelant). Toutes les fonctions sont `suspend`.
 */
class LanSyncEngine(
    private val channel: LanSyncChannel,
    private val credentials: KdbxCredentials,
) {

    /**
     * Échange les clés éphémères et dérive clé de session, SAS et transcript.
     * [isInitiator] vaut `true` pour [runInitiator] : il fixe l'ordre des clés
     * publiques dans le transcript pour que les deux pairs obtiennent le même.
     */
    private suspend fun handshake(isInitiator: Boolean): Handshake {
        val (myPrivate, myPublic) = LanSyncCrypto.generateKeyPair()
        channel.send(myPublic)
        val peerPublic = channel.receive()
        // X25519 public keys are 32 bytes, so any other length is rejected before the shared
        // secret is computed.
        if (peerPublic.size != 32) {
            throw LanSyncException(LanSyncException.Code.HANDSHAKE_FAILED)
        }
        // Any failure in the key agreement becomes HANDSHAKE_FAILED, so callers only ever see
        // LanSyncException codes.
        val shared = try {
            LanSyncCrypto.sharedSecret(myPrivate, peerPublic)
        } catch (e: Exception) {
            throw LanSyncException(LanSyncException.Code.HANDSHAKE_FAILED)
        }
        // Both sides build the transcript with the initiator's public key first, so the two peers
        // hash identical bytes and derive the same SAS and session key.
        val transcript = if (isInitiator) {
            LanSyncCrypto.transcript(myPublic, peerPublic)
        } else {
            LanSyncCrypto.transcript(peerPublic, myPublic)
        }
        // The session key also mixes in a key derived from the credentials, so peers with
        // different master credentials get different keys and cannot open each other's frames.
        val pk = LanSyncCrypto.proofKey(credentials)
        return Handshake(
            key = LanSyncCrypto.sessionKey(shared, pk, transcript),
            sas = LanSyncCrypto.sas(shared, transcript),
            transcript = transcript,
        )
    }

    /** Scelle [data], l'envoie en une trame. */
    private suspend fun sendSealed(data: ByteArray, key: ByteArray) {
        channel.send(LanSyncCrypto.seal(data, key))
    }

    /** Reçoit une trame scellée et l'ouvre ; tout échec hors LanSyncException ⇒ HANDSHAKE_FAILED. */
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
     * Preuve mutuelle que les deux pairs partagent la même base maître.
     *  - [sendFirst] ([runInitiator]) : envoie sa preuve, reçoit celle du pair,
     *    échec de vérification ⇒ BASE_MISMATCH.
     *  - sinon : reçoit la preuve du pair ; si
     *    [LanSyncCrypto.verifySameBaseProof] échoue, envoie une trame scellée
     *    vide (échec ignoré) puis lève BASE_MISMATCH ; sinon répond avec sa preuve.
     */
    private suspend fun exchangeProof(h: Handshake, sendFirst: Boolean) {
        val myProof = LanSyncCrypto.sameBaseProof(h.transcript, credentials)
        if (sendFirst) {
            sendSealed(myProof, h.key)
            val peerProof = receivePeerProof(h)
            if (!LanSyncCrypto.verifySameBaseProof(peerProof, h.transcript, credentials)) {
                throw LanSyncException(LanSyncException.Code.BASE_MISMATCH)
            }
        } else {
            val peerProof = receivePeerProof(h)
            if (!LanSyncCrypto.verifySameBaseProof(peerProof, h.transcript, credentials)) {
                // The responder never sends its own proof to a peer that failed verification. The
                // empty sealed frame only signals the stop, and a send failure is swallowed so
                // BASE_MISMATCH is what surfaces.
                runCatching { sendSealed(ByteArray(0), h.key) } // trame vide scellée, échec ignoré
                throw LanSyncException(LanSyncException.Code.BASE_MISMATCH)
            }
            sendSealed(myProof, h.key)
        }
    }

    /**
     * Reçoit la preuve du pair ; lien fermé ⇒ TRANSPORT_CLOSED tel quel (le pair
     * a arrêté, p. ex. sur un mauvais SAS) ; autre échec : envoie un octet 0 non
     * scellé (échec ignoré) puis lève BASE_MISMATCH.
     */
    private suspend fun receivePeerProof(h: Handshake): ByteArray = try {
        receiveSealed(h.key)
    } catch (e: Exception) {
        if ((e as? LanSyncException)?.code == LanSyncException.Code.TRANSPORT_CLOSED) throw e
        // This single zero byte is sent unsealed, because a frame that failed to open suggests the
        // keys may differ.
        runCatching { channel.send(byteArrayOf(0)) }
        throw LanSyncException(LanSyncException.Code.BASE_MISMATCH)
    }

    /**
     * Rôle INITIATEUR :
     *  1. [handshake] (dérive `sas`) ; 2. [enterSas] attend la saisie AVANT tout
     *     octet de base — `null` ⇒ CANCELLED, mauvaise ⇒ SAS_MISMATCH ;
     *  3. [exchangeProof] (même base maître) ; 4. envoie `serialize()` scellé ;
     *  5. reçoit la base fusionnée du pair et l'applique via [merge].
     *
     * Retourne le [MergeSummary] de la fusion dans un [Outcome].
     */
    suspend fun runInitiator(
        enterSas: suspend () -> String?,
        serialize: () -> ByteArray,
        merge: (ByteArray) -> MergeSummary,
    ): Outcome {
        val h = handshake(isInitiator = true)
        // This blocks on user input. The only bytes sent so far are the public key, and null means
        // the user cancelled.
        val typed = enterSas()
            ?: throw LanSyncException(LanSyncException.Code.CANCELLED)
        // Constant-time comparison, so timing does not reveal how many leading characters matched.
        if (!LanSyncCrypto.constantTimeEquals(typed, h.sas)) {
            // SAS ≠ ⇒ clés divergentes : aucun octet de base n'a encore quitté.
            throw LanSyncException(LanSyncException.Code.SAS_MISMATCH)
        }
        // The initiator proves first and then sends its base before receiving. The responder does
        // the reverse, and this mirrored order is what keeps both sides from waiting on receive at
        // once.
        exchangeProof(h, sendFirst = true)
        sendSealed(serialize(), h.key)
        val peerSealed = receiveSealed(h.key)
        return Outcome(merge(peerSealed))
    }

    /**
     * Rôle RÉPONDEUR :
     *  1. [handshake] (dérive `sas`) ; 2. [showSas] affiche le code que le pair
     *     recopie ; 3. [exchangeProof] (même base maître) ; 4. reçoit le `.kdbx`
     *     du pair, l'applique via [merge] ; 5. renvoie SA base fusionnée
     *     (`serialize()`).
     */
    suspend fun runResponder(
        showSas: (String) -> Unit,
        merge: (ByteArray) -> MergeSummary,
        serialize: () -> ByteArray,
    ): Outcome {
        val h = handshake(isInitiator = false)
        // The responder only shows the code and does not wait for confirmation. A wrong entry is
        // caught on the initiator side, which closes the link: the proof exchange then fails with
        // TRANSPORT_CLOSED.
        showSas(h.sas)
        exchangeProof(h, sendFirst = false)
        val peerSealed = receiveSealed(h.key)
        // The merge happens before serialize, so the base sent back already contains the peer's
        // entries.
        val summary = merge(peerSealed)
        sendSealed(serialize(), h.key)
        return Outcome(summary)
    }

    /** Clé de session, SAS et transcript issus du handshake. */
    private class Handshake(val key: ByteArray, val sas: String, val transcript: ByteArray)

    /** Résultat d'une session : le résumé de la fusion. */
    class Outcome(val summary: MergeSummary)
}
