package com.talvotro.kipass.desktop

import org.hid4java.HidDevice
import org.hid4java.HidManager

/**
 * YubiKey HID challenge-response (HMAC-SHA1, slot 2 par défaut) via
 * feature-reports HID.
 */
object YubiKeyHid {

    private const val VENDOR_YUBICO = 0x1050
    private const val SLOT_WRITE_FLAG = 0x80
    private const val RESP_PENDING_FLAG = 0x40
    private const val RESP_TIMEOUT_WAIT_FLAG = 0x20
    private const val SLOT_CHAL_HMAC2 = 0x38
    private const val DUMMY_REPORT_WRITE = 0x8f
    private const val FEATURE_RPT_SIZE = 8

    /** Envoie [challenge] (≤ 64 octets) et renvoie les 20 octets HMAC-SHA1. */
    fun challengeResponse(challenge: ByteArray, slotCommand: Int = SLOT_CHAL_HMAC2): ByteArray {
        val device = openDevice()
        try {
            writeChallenge(device, challenge, slotCommand)
            return readResponse(device)
        } finally {
            // Close errors are swallowed so they do not hide the result or the original exception.
            runCatching { device.close() }
        }
    }

    private fun openDevice(): HidDevice {
        val hid = HidManager.getHidServices()
        val device = hid.attachedHidDevices.firstOrNull {
            (it.vendorId and 0xFFFF) == VENDOR_YUBICO
        } ?: throw YubiKeyException("Aucune YubiKey détectée. Branchez votre clé (USB).")
        if (!device.open()) throw YubiKeyException("Impossible d'ouvrir la YubiKey.")
        device.setNonBlocking(false)
        return device
    }

    /** Construit la trame : challenge(64, padding \0) + cmd + crc16-le → 70 octets. */
    private fun buildFrame(challenge: ByteArray, slotCommand: Int): ByteArray {
        if (challenge.size > 64) throw YubiKeyException("Challenge trop long (${challenge.size} > 64).")
        val frame = ByteArray(70)
        System.arraycopy(challenge, 0, frame, 0, challenge.size)
        frame[64] = slotCommand.toByte()

        // The CRC covers only the 64 challenge bytes, not the command byte. It is reflected CRC-16
        // (poly 0x8408, init 0xFFFF) and is stored little-endian at 65–66.
        var crc = 0xFFFF
        for (i in 0 until 64) {
            crc = crc xor (frame[i].toInt() and 0xFF)
            for (j in 0 until 8) {
                val n = crc and 1
                crc = crc ushr 1
                if (n != 0) crc = crc xor 0x8408
            }
        }
        crc = crc and 0xFFFF
        frame[65] = (crc and 0xFF).toByte()
        frame[66] = ((crc shr 8) and 0xFF).toByte()
        return frame
    }

    private fun writeChallenge(device: HidDevice, challenge: ByteArray, slotCommand: Int) {
        val frame = buildFrame(challenge, slotCommand)
        for (seq in 0 until 10) {
            val part = frame.copyOfRange(seq * 7, seq * 7 + 7)
            // Saute les paquets entièrement nuls sauf le premier et le dernier.
            if (seq != 0 && seq != 9 && part.all { it == 0.toByte() }) continue
            waitForWriteReady(device)
            val report = ByteArray(8)
            System.arraycopy(part, 0, report, 0, 7)
            report[7] = (seq or SLOT_WRITE_FLAG).toByte()
            if (device.sendFeatureReport(report, 0.toByte()) < 0) {
                throw YubiKeyException("Échec d'écriture vers la clé.")
            }
        }
    }

    private fun waitForWriteReady(device: HidDevice) {
        repeat(20) {
            val flags = readStatusFlags(device)
            // If the busy flag never clears after 20 polls of 10 ms, the write goes ahead anyway.
            if (flags and SLOT_WRITE_FLAG == 0) return
            Thread.sleep(10)
        }
    }

    private fun readStatusFlags(device: HidDevice): Int {
        val buf = ByteArray(9)
        val n = device.getFeatureReport(buf, 0.toByte())
        if (n <= 0) return 0
        // A 9-byte read carries the report ID first, so the status byte sits at index 8; a shorter
        // read has no ID and it sits at index 7.
        val offset = if (n >= 9) 8 else 7
        return buf[offset].toInt() and 0xFF
    }

    /** Lit la réponse (7 octets utiles par feature-report). */
    private fun readResponse(device: HidDevice): ByteArray {
        val collected = mutableListOf<Byte>()
        var expectedSeq = 0
        var idle = 0
        // Expects 22 bytes, the 20-byte HMAC plus its CRC. The idle counter resets on each
        // accepted packet, so 200 polls limits only a silent key, not a slow one.
        while (collected.size < 22 && idle < 200) {
            val buf = ByteArray(9)
            val n = device.getFeatureReport(buf, 0.toByte())
            if (n <= 0) {
                idle++
                Thread.sleep(5)
                continue
            }
            val base = if (n >= 9) 1 else 0
            val flags = buf[base + 7].toInt() and 0xFF
            if (flags and RESP_PENDING_FLAG != 0) {
                val seq = flags and 0x1F
                if (seq == expectedSeq) {
                    for (i in 0 until 7) collected.add(buf[base + i])
                    expectedSeq++
                    idle = 0
                } else if (seq == 0) {
                    break
                }
            } else if (collected.isEmpty()) {
                // While the key waits for a touch it counts down itself, so those polls are not idle.
                if (flags and RESP_TIMEOUT_WAIT_FLAG == 0) idle++
                Thread.sleep(5)
            } else {
                // The pending flag has cleared after data started arriving, so the response is
                // over.
                break
            }
        }
        // Reset de l'état du périphérique pour la prochaine requête.
        runCatching {
            val report = ByteArray(8)
            report[7] = DUMMY_REPORT_WRITE.toByte()
            device.sendFeatureReport(report, 0.toByte())
        }
        if (collected.size < 22) {
            throw YubiKeyException("Réponse incomplète de la YubiKey (touchez la clé quand elle clignote).")
        }
        val resp = collected.toByteArray()
        var crc = 0xFFFF
        for (i in 0 until 22) {
            crc = crc xor (resp[i].toInt() and 0xFF)
            for (j in 0 until 8) {
                val n = crc and 1
                crc = crc ushr 1
                if (n != 0) crc = crc xor 0x8408
            }
        }
        // Running the CRC over the 20 HMAC bytes plus their 2 appended CRC bytes leaves a fixed
        // residue for an intact message, so this compares against that constant instead of
        // recomputing the CRC separately.
        if ((crc and 0xFFFF) != 0xF0B8) {
            throw YubiKeyException("Réponse de la YubiKey corrompue (CRC).")
        }
        return resp.copyOfRange(0, 20)
    }
}
