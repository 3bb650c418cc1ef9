package com.talvotro.kipass.desktop

import org.hid4java.HidDevice
import org.hid4java.HidManager

/**
 * Challenge-response HMAC-SHA1 sur l'interface HID de la YubiKey (JVM desktop).
 *
 * Protocole OTP HID (feature reports SET_REPORT/GET_REPORT, payload 7 octets par trame
 * de 8) : octet de séquence seq|0x80 pour écrire (seq = numéro de trame, 0x8F = écriture
 * dummy de réinitialisation), bit 0x40 = réponse en attente dans le status.
 */
object YubiKeyHid {

    private const val VENDOR_YUBICO = 0x1050

    private const val SLOT_WRITE_FLAG = 0x80
    private const val RESP_PENDING_FLAG = 0x40
    private const val RESP_TIMEOUT_WAIT_FLAG = 0x20
    private const val SLOT_CHAL_HMAC2 = 0x38
    private const val DUMMY_REPORT_WRITE = 0x8F

    // Taille d'un feature report : 7 octets de données + 1 octet de séquence/status.
    private const val FEATURE_RPT_SIZE = 8

    /**
     * Opens and closes the key on every call, so no handle outlives one exchange; a close failure
     * never hides the result or the original exception.
     */
    fun challengeResponse(challenge: ByteArray, slotCommand: Int = SLOT_CHAL_HMAC2): ByteArray {
        val device = openDevice()
        try {
            writeChallenge(device, challenge, slotCommand)
            return readResponse(device)
        } finally {
            runCatching { device.close() }
        }
    }

    /**
     * Takes the first attached device with the Yubico vendor ID that is not a FIDO interface (a
     * YubiKey also shows its FIDO interface under that ID); with several keys plugged in, which one
     * is used depends on enumeration order.
     */
    private fun openDevice(): HidDevice {
        val device = HidManager.getHidServices().attachedHidDevices
            .firstOrNull { it.vendorId and 0xFFFF == VENDOR_YUBICO && it.usagePage and 0xFFFF != 0xF1D0 }
            ?: throw YubiKeyException("Aucune YubiKey détectée. Branchez votre clé (USB).")
        if (!device.open()) throw YubiKeyException("Impossible d'ouvrir la YubiKey.")
        // Blocking mode so feature-report reads wait for the device instead of returning empty at
        // once.
        device.setNonBlocking(false)
        return device
    }

    /**
     * Trame complète 70 octets : payload 64 (challenge, complété par des zéros),
     * octet 64 = slot HMAC, octets 65-66 = CRC16/ISO13239 du payload. Les trames écrites
     * sont les octets de cette trame par paquets de 7, hors paquets tout-nuls
     * intermédiaires (le premier et le dernier sont toujours envoyés).
     */
    private fun buildFrame(challenge: ByteArray, slotCommand: Int): ByteArray {
        // Longer challenges cannot fit the 64-byte payload; shorter ones are zero-padded, so
        // trailing zeros are indistinguishable from padding.
        if (challenge.size > 64) throw YubiKeyException("Challenge trop long (${challenge.size} > 64).")
        val frame = ByteArray(70)
        challenge.copyInto(frame, 0)
        frame[64] = slotCommand.toByte()
        val crc = crc16(frame, 0, 64)
        frame[65] = (crc and 0xFF).toByte()
        frame[66] = ((crc shr 8) and 0xFF).toByte()
        return frame
    }

    /**
     * Reflected CRC-16 with polynomial 0x8408 and initial value 0xFFFF, without final inversion;
     * the result is stored low byte first.
     */
    private fun crc16(data: ByteArray, off: Int, len: Int): Int {
        var crc = 0xFFFF
        for (i in off until off + len) {
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) {
                val lsb = crc and 1
                crc = crc ushr 1
                if (lsb != 0) crc = crc xor 0x8408
            }
        }
        return crc and 0xFFFF
    }

    private fun writeChallenge(device: HidDevice, challenge: ByteArray, slotCommand: Int) {
        val frame = buildFrame(challenge, slotCommand)
        // Ten packets of 7 bytes cover 70 bytes; the last packet holds bytes 63-69, including the
        // slot and CRC.
        repeat(10) { seq ->
            val part = frame.copyOfRange(seq * 7, seq * 7 + 7)
            // Les paquets intermédiaires tout-nuls sont sautés ; le premier et le dernier
            // sont toujours envoyés.
            if (seq != 0 && seq != 9 && part.all { it == 0.toByte() }) return@repeat
            // Every packet waits until the key clears its write flag, otherwise a new report can
            // overwrite one not yet consumed.
            waitForWriteReady(device)
            val report = ByteArray(FEATURE_RPT_SIZE)
            part.copyInto(report)
            report[7] = (seq or SLOT_WRITE_FLAG).toByte()
            val n = device.sendFeatureReport(report, 0.toByte())
            if (n < 0) throw YubiKeyException("Échec d'écriture vers la clé.")
        }
    }

    /**
     * At most 20 polls of 10 ms, about 200 ms; on timeout the write proceeds anyway instead of
     * failing.
     */
    private fun waitForWriteReady(device: HidDevice) {
        repeat(20) {
            val flags = readStatusFlags(device)
            if (flags and SLOT_WRITE_FLAG == 0) return
            Thread.sleep(10)
        }
    }

    private fun readStatusFlags(device: HidDevice): Int {
        val buf = ByteArray(FEATURE_RPT_SIZE + 1)
        val n = device.getFeatureReport(buf, 0.toByte())
        // A failed read counts as "not busy", so waitForWriteReady stops polling.
        if (n <= 0) return 0
        // Octet de status = dernier octet du rapport. hid4java strips the report-ID byte (n still
        // counts it), so the data always starts at offset 0.
        return buf[FEATURE_RPT_SIZE - 1].toInt() and 0xFF
    }

    private fun readResponse(device: HidDevice): ByteArray {
        val collected = mutableListOf<Byte>()
        var expectedSeq = 0
        var idle = 0
        // 22 bytes are the 20-byte HMAC plus the 2-byte CRC; four 7-byte packets give 28, so
        // collection stops after the fourth.
        while (collected.size < 22 && idle < 200) {
            val buf = ByteArray(FEATURE_RPT_SIZE + 1)
            val n = device.getFeatureReport(buf, 0.toByte())
            if (n <= 0) {
                idle++
                Thread.sleep(5)
                continue
            }
            // As in readStatusFlags, the data starts at offset 0.
            val flags = buf[7].toInt() and 0xFF
            if (flags and RESP_PENDING_FLAG != 0) {
                // Low 5 bits carry the packet number; out-of-order packets are ignored unless the
                // sequence restarts at zero.
                val seq = flags and 0x1F
                if (seq == expectedSeq) {
                    for (i in 0 until 7) collected.add(buf[i])
                    expectedSeq++
                    idle = 0
                } else if (seq == 0) break // la séquence est repartie de zéro : fin de réponse
            } else if (collected.isEmpty()) {
                // The idle counter bounds the wait for the response: 200 cycles of at least 5 ms. While
                // the key waits for a touch it counts down itself, so those polls are not idle.
                if (flags and RESP_TIMEOUT_WAIT_FLAG == 0) idle++ // attendre le début de la réponse, borné en cycles
                Thread.sleep(5)
            } else break
        }
        // Reset happens before the length and CRC checks, so the key is left in a clean state even
        // when an exception follows.
        resetState(device) // au mieux, erreurs ignorées
        if (collected.size < 22) {
            throw YubiKeyException("Réponse incomplète de la YubiKey (touchez la clé quand elle clignote).")
        }
        val frame = collected.toByteArray()
        // CRC calculé sur la réponse et son propre CRC : résidu attendu 0xF0B8.
        if (crc16(frame, 0, 22) != 0xF0B8) throw YubiKeyException("Réponse de la YubiKey corrompue (CRC).")
        // Les 20 premiers octets sont le HMAC-SHA1.
        return frame.copyOfRange(0, 20)
    }

    private fun resetState(device: HidDevice) {
        val report = ByteArray(FEATURE_RPT_SIZE)
        report[7] = DUMMY_REPORT_WRITE.toByte()
        runCatching { device.sendFeatureReport(report, 0.toByte()) }
    }
}
