package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.Crypto
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinReg
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Almacén de PIN por bóveda con tres esquemas:
 * 1. DPAPI (scheme=1).
 * 2. TPM con la clave externa envuelta (scheme=2).
 * 3. Windows Hello/KeyCredential (scheme=3), con el contador de intentos en el archivo y una copia en el Registro.
 * El bloqueo por intentos fallidos crece con el número de fallos.
 */
object PinStore {

    val available: Boolean
        get() = System.getProperty("os.name")?.lowercase()?.contains("win") == true && SecureStore.getInstance().available

    private val dir: File by lazy {
        val os = System.getProperty("os.name")?.lowercase() ?: ""
        val base = if (os.contains("win")) {
            // If LOCALAPPDATA is missing, the folder is built from user.home.
            File(System.getenv("LOCALAPPDATA") ?: "${System.getProperty("user.home")}\\AppData\\Local", "Kipass")
        } else {
            File(System.getProperty("user.home"), ".kipass")
        }
        File(base, "pins").apply {
            mkdirs()
            // Permissions are narrowed on both the Kipass base folder and its pins subfolder.
            restrictDirToOwner(base)
            restrictDirToOwner(this)
        }
    }

    private fun hashHex(vaultPath: String): String {
        // The file name comes from the SHA-256 of the vault path. Paths that differ only in case
        // or separators give different files.
        val sha = MessageDigest.getInstance("SHA-256").digest(vaultPath.toByteArray(Charsets.UTF_8))
        return sha.joinToString("") { "%02x".format(it) }
    }

    internal fun fileFor(vaultPath: String): File = File(dir, hashHex(vaultPath) + ".pin")

    fun hasPin(vaultPath: String): Boolean = fileFor(vaultPath).isFile

    // scheme=1: DPAPI Legacy.
    private const val SCHEME_DPAPI = 1
    // scheme=2: TPM legado con failfile.
    private const val SCHEME_TPM = 2
    // scheme=3: Hello/KeyCredential con el contador integrado (AAD al AES-GCM y espejo en el Registro).
    const val SCHEME_HELLO = 3

    // Contador de intentos (12b: attempts(4,int) || lastFailMillis(8,long), AAD al AES-GCM).
    const val HELLO_COUNTER_SIZE = 12
    // Challenge para deriveKey (32 bytes).
    const val HELLO_CHALLENGE_SIZE = 32

    // Failfile de los esquemas sin Hello (DPAPI y TPM).
    private fun failFileFor(vaultPath: String): File =
        File(dir, hashHex(vaultPath) + ".pinfail")

    // Nombre de la clave en el TPM (scheme=2).
    private fun tpmKeyName(vaultPath: String): String =
        "KipassVaultKey-" + hashHex(vaultPath)

    // Nombre de la clave de Windows Hello/KeyCredential (scheme=3).
    private fun helloKeyName(vaultPath: String): String =
        "KipassHelloKey-" + hashHex(vaultPath)

    // ---- Límite de intentos con backoff escalonado ----

    private fun lockoutSecondsFor(attempts: Int): Long = when {
        // The wait grows in steps: the first three failures give no wait, 3–4 give 10 s, 5–6 give
        // 30 s, 7–8 give 120 s, and 9 or more give 300 s.
        attempts < 3 -> 0L
        attempts < 5 -> 10L
        attempts < 7 -> 30L
        attempts < 9 -> 120L
        else -> 300L
    }

    private fun remainingLockoutMillis(attempts: Int, lastFailMillis: Long): Long {
        val total = lockoutSecondsFor(attempts)
        val elapsed = System.currentTimeMillis() - lastFailMillis
        // Example: attempts=5 and a failure 12 s ago give 30000 − 12000 = 18000 ms. A lastFail in
        // the future gives more than the full wait.
        val remaining = (total * 1000L) - elapsed
        return if (remaining > 0) remaining else 0L
    }

    // ms restantes de bloqueo para la bóveda; 0 si está libre o no hay PIN. Tolerante a fallos.
    fun lockedForMillis(vaultPath: String): Long = runCatching {
        val f = fileFor(vaultPath)
        if (!f.isFile) return 0L
        val bytes = f.readBytes()
        // The first byte selects the scheme. Any value other than 3 is read through the DPAPI/TPM
        // failfile.
        val scheme = bytes[0].toInt() and 0xFF
        // Hello files hold a 32-byte challenge and a 12-byte counter after the scheme byte, 45
        // bytes minimum; a shorter file falls through to the failfile path.
        if (scheme == SCHEME_HELLO && bytes.size >= 1 + HELLO_CHALLENGE_SIZE + HELLO_COUNTER_SIZE) {
            val fileCounter = bytes.copyOfRange(1 + HELLO_CHALLENGE_SIZE,
                1 + HELLO_CHALLENGE_SIZE + HELLO_COUNTER_SIZE)
            // estado efectivo = peor de (archivo, Registro); un rollback de un espejo no borra el bloqueo.
            val (attempts, lastFail) = effectiveCounter(fileCounter, vaultPath)
            remainingLockoutMillis(attempts, lastFail)
        } else {
            val ff = failFileFor(vaultPath)
            if (!ff.isFile) return 0L
            // The failfile is DPAPI-protected text "attempts|millis". A parse error makes the
            // whole call return 0 through getOrDefault.
            val raw = String(dpapiUnprotect(ff.readBytes()), Charsets.UTF_8)
            val attempts = raw.substringBefore("|").toInt()
            val lastFail = raw.substringAfter("|").toLong()
            remainingLockoutMillis(attempts, lastFail)
        }
    }.getOrDefault(0L)

    private fun recordFailure(vaultPath: String) = runCatching {
        val f = failFileFor(vaultPath)
        // An unreadable or corrupt failfile restarts the count at 0 instead of blocking the write.
        val prevAttempts = if (f.isFile) {
            runCatching {
                val raw = String(dpapiUnprotect(f.readBytes()), Charsets.UTF_8)
                raw.substringBefore("|").toInt()
            }.getOrDefault(0)
        } else 0
        val newAttempts = prevAttempts + 1
        // Example: the second failure writes "2|" followed by the current epoch millis.
        val raw = "$newAttempts|${System.currentTimeMillis()}"
        f.writeBytes(dpapiProtect(raw.toByteArray(Charsets.UTF_8)))
    }

    private fun resetFailures(vaultPath: String) = runCatching {
        failFileFor(vaultPath).delete()
    }

    // ---- Derivación de clave + protección DPAPI ----

    private const val ARGON2_MEM_KIB = 65536
    private const val ARGON2_ITERS = 3

    private fun pinKey(pin: String, salt: ByteArray): SecretKeySpec {
        // Argon2 runs with 3 iterations, 64 MiB of memory and parallelism 1. The trailing
        // arguments are passed through to Crypto.argon2 unchanged.
        val key = Crypto.argon2(pin.toByteArray(Charsets.UTF_8), salt, ARGON2_ITERS, ARGON2_MEM_KIB,
            1, 19, true)
        return SecretKeySpec(key, "AES")
    }

    private fun dpapiProtect(data: ByteArray): ByteArray = Crypt32Util.cryptProtectData(data)

    private fun dpapiUnprotect(data: ByteArray): ByteArray = Crypt32Util.cryptUnprotectData(data)

    // ---- Registro espejo del contador de Windows Hello (anti-rollback) ----

    // Copia del contador en HKCU, protegida con DPAPI igual que el archivo.
    private const val REGISTRY_LOCKOUT_KEY = "Software\\Kipass\\HelloLockout"

    private fun readRegistryCounter(vaultPath: String): ByteArray? = runCatching {
        val blob = Advapi32Util.registryGetBinaryValue(WinReg.HKEY_CURRENT_USER, REGISTRY_LOCKOUT_KEY,
            hashHex(vaultPath))
        dpapiUnprotect(blob)
    }.getOrNull()

    internal fun writeRegistryCounter(vaultPath: String, counter: ByteArray): Result<Unit> = runCatching {
        Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, REGISTRY_LOCKOUT_KEY)
        Advapi32Util.registrySetBinaryValue(WinReg.HKEY_CURRENT_USER, REGISTRY_LOCKOUT_KEY,
            hashHex(vaultPath), dpapiProtect(counter))
    }

    private fun deleteRegistryCounter(vaultPath: String): Result<Unit> = runCatching {
        Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, REGISTRY_LOCKOUT_KEY,
            hashHex(vaultPath))
    }

    // Estado efectivo del contador = máximo por campo de (archivo, Registro); un rollback de una sola capa
    // no borra el bloqueo.
    private fun effectiveCounter(fileCounter: ByteArray, vaultPath: String): Pair<Int, Long> {
        val fileAttempts = decodeCounterAttempts(fileCounter)
        val fileLastFail = decodeCounterLastFail(fileCounter)
        // If there is no Registry copy, or it cannot be decrypted, the file counter is used alone.
        val regCounter = readRegistryCounter(vaultPath) ?: return fileAttempts to fileLastFail
        val regAttempts = decodeCounterAttempts(regCounter)
        val regLastFail = decodeCounterLastFail(regCounter)
        // Example: file (2, t1) and Registry (5, t0) with t1 > t0 give (5, t1).
        return maxOf(fileAttempts, regAttempts) to maxOf(fileLastFail, regLastFail)
    }

    // ---- Helpers ----

    internal fun encodeCounter(attempts: Int, lastFailMillis: Long): ByteArray =
        ByteBuffer.allocate(HELLO_COUNTER_SIZE).putInt(attempts).putLong(lastFailMillis).array()

    internal fun decodeCounterAttempts(counter: ByteArray): Int = ByteBuffer.wrap(counter).int
    internal fun decodeCounterLastFail(counter: ByteArray): Long = ByteBuffer.wrap(counter, 4, 8).long

    // Helper para el cifrado AES-GCM: iv(12) || ct+tag.
    internal fun aesGcmSeal(key: ByteArray, plain: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"))
        if (aad.isNotEmpty()) c.updateAAD(aad)
        // The cipher picks a random 12-byte IV at init, and the IV is prepended so aesGcmOpen can
        // split it off at offset 12.
        return c.iv + c.doFinal(plain)
    }

    internal fun aesGcmOpen(key: ByteArray, sealed: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        // The fixed 12-byte IV and 128-bit tag match what aesGcmSeal produces with the default GCM
        // parameters.
        val iv = sealed.copyOfRange(0, 12)
        val ct = sealed.copyOfRange(12, sealed.size)
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"),
            javax.crypto.spec.GCMParameterSpec(128, iv))
        if (aad.isNotEmpty()) c.updateAAD(aad)
        return c.doFinal(ct)
    }

    // ---- API ----

    fun setPin(vaultPath: String, pin: String, password: String): Boolean = runCatching {
        if (!available) return false

        // Cifrar con la clave del PIN (interno, reusado por los tres esquemas externos).
        val salt = Crypto.randomBytes(16)
        val key = pinKey(pin, salt)
        val iv = Cipher.getInstance("AES/GCM/NoPadding").let {
            it.init(Cipher.ENCRYPT_MODE, key)
            it.doFinal(password.toByteArray(Charsets.UTF_8)).let { ct ->
                // mismo shape: salt||iv||(ct||tag).
                salt + it.iv + ct
            }
        }

        val out = ByteArrayOutputStream()
        when {
            // Prioridad 1: Windows Hello/KeyCredential (Hello + interno).
            Prefs.helloProtectionEnabled && KeyCredentialStore.available -> {
                val helloKeyName = helloKeyName(vaultPath)

                // Borrar la clave previa si existía (re-setPin reemplazando).
                KeyCredentialStore.deleteKey(helloKeyName)

                // Generar el challenge (32 bytes).
                val challenge = Crypto.randomBytes(HELLO_CHALLENGE_SIZE)
                val outerKey = KeyCredentialStore.deriveKey(helloKeyName, challenge) ?: return false

                // Contador inicial = 12 bytes `00 00 00 00 00 00 00 00 00 00 00 00`.
                val initialCounter = encodeCounter(0, 0)
                // Mirror a Registry.
                writeRegistryCounter(vaultPath, initialCounter)

                // Outer: `03` || challenge(32) || counter(12) || aesGcmSeal(outerKey, inner, AAD=counter).
                out.write(SCHEME_HELLO)
                out.write(challenge)
                out.write(initialCounter)
                out.write(aesGcmSeal(outerKey, iv, aad = initialCounter))
            }
            // Prioridad 2: TPM clásico.
            TpmStore.available -> {
                val wrappingKey = Crypto.randomBytes(32)
                val wrappedKey = TpmStore.wrap(tpmKeyName(vaultPath), wrappingKey) ?: return false
                val finalCiphertext = aesGcmSeal(wrappingKey, iv)
                out.write(SCHEME_TPM)
                // The length is written as two bytes, high byte first, which loadLegacy reads
                // back.
                out.write((wrappedKey.size shr 8) and 0xFF)
                out.write(wrappedKey.size and 0xFF)
                out.write(wrappedKey)
                out.write(finalCiphertext)
            }
            // Prioridad 3: DPAPI legacy.
            else -> {
                out.write(SCHEME_DPAPI)
                out.write(dpapiProtect(iv))
            }
        }
        // When every branch succeeds, the whole file is replaced in one write. An early return
        // false leaves the previous file in place.
        fileFor(vaultPath).writeBytes(out.toByteArray())
        true
    }.getOrDefault(false)

    // PIN correcto → contraseña principal; null si error. Preflight de Windows Hello ANTES del PIN.
    fun load(vaultPath: String, pin: String): String? {
        val f = fileFor(vaultPath)
        if (!f.isFile) return null
        // Preflight Hello: si falla, se retira el PIN de la bóveda.
        if (!WindowsHello.checkNow()) {
            remove(vaultPath)
            return null
        }
        val bytes = f.readBytes()
        return when (bytes[0].toInt() and 0xFF) {
            SCHEME_HELLO -> loadHello(vaultPath, pin, bytes)
            else -> loadLegacy(vaultPath, pin, bytes)
        }
    }

    private fun decryptInner(inner: ByteArray, pin: String): String? {
        val salt = inner.copyOfRange(0, 16)
        val iv = inner.copyOfRange(16, 28)
        val ct = inner.copyOfRange(28, inner.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, pinKey(pin, salt), javax.crypto.spec.GCMParameterSpec(128, iv))
        return String(c.doFinal(ct), Charsets.UTF_8)
    }

    // Schemes legacy (DPAPI 0x01, TPM 0x02).
    private fun loadLegacy(vaultPath: String, pin: String, bytes: ByteArray): String? {
        // Verificar el lockout antes de descifrar.
        if (lockedForMillis(vaultPath) > 0L) return null
        val result = runCatching {
            when (bytes[0].toInt() and 0xFF) {
                SCHEME_TPM -> {
                    // The wrapped key length is a 16-bit big-endian value written by setPin, so
                    // the wrapped key can be at most 65535 bytes.
                    val keyLen = ((bytes[1].toInt() and 0xFF) shl 8) or (bytes[2].toInt() and 0xFF)
                    val wrapped = bytes.copyOfRange(3, 3 + keyLen)
                    val ciphertext = bytes.copyOfRange(3 + keyLen, bytes.size)
                    val wrappingKey = TpmStore.unwrap(tpmKeyName(vaultPath), wrapped) ?: return@runCatching null
                    val inner = aesGcmOpen(wrappingKey, ciphertext)
                    decryptInner(inner, pin)
                }
                else -> {
                    val inner = dpapiUnprotect(bytes.copyOfRange(1, bytes.size))
                    decryptInner(inner, pin)
                }
            }
        }.getOrNull()
        // Any failure inside the runCatching counts as a wrong PIN, including a missing TPM key or
        // a damaged file, so the backoff also grows for those.
        if (result != null) resetFailures(vaultPath) else recordFailure(vaultPath)
        return result
    }

    // Scheme 3: Windows Hello.
    private fun loadHello(vaultPath: String, pin: String, bytes: ByteArray): String? {
        // Parse de campos + el check de lockout desde el contador integrado.
        if (bytes.size < 1 + HELLO_CHALLENGE_SIZE + HELLO_COUNTER_SIZE) return null
        val challenge = bytes.copyOfRange(1, 1 + HELLO_CHALLENGE_SIZE)
        var counter = bytes.copyOfRange(1 + HELLO_CHALLENGE_SIZE,
            1 + HELLO_CHALLENGE_SIZE + HELLO_COUNTER_SIZE)
        val sealed = bytes.copyOfRange(1 + HELLO_CHALLENGE_SIZE + HELLO_COUNTER_SIZE, bytes.size)

        // Verificar el lockout antes de descifrar (estado efectivo = archivo ⊕ Registro).
        val (attempts, lastFail) = effectiveCounter(counter, vaultPath)
        // The lockout is checked before deriveKey and before the Argon2 work, so a locked vault
        // costs no key derivation.
        if (remainingLockoutMillis(attempts, lastFail) > 0L) return null

        // Derivar la clave externa de Hello con el challenge; null si no se obtiene.
        val helloKeyName = helloKeyName(vaultPath)
        val outerKey = KeyCredentialStore.deriveKey(helloKeyName, challenge) ?: return null

        // aesGcmOpen con `AAD`=counter — el MAC check falla si el counter fue alterado en disco.
        val inner = runCatching { aesGcmOpen(outerKey, sealed, aad = counter) }.getOrNull()
            ?: return null

        // decryptInner y actualizar el contador en el archivo + el Registro.
        val result = runCatching { decryptInner(inner, pin) }.getOrNull()

        if (result != null) {
            // éxito: reset a cero.
            counter = encodeCounter(0, 0)
        } else {
            // fail: incrementar + reescribir aesGcmSeal con el counter nuevo como AAD.
            counter = encodeCounter(attempts + 1, System.currentTimeMillis())
        }

        // The Registry is written before the file. If the file write then fails, the Registry
        // still holds the new count, and effectiveCounter keeps using it.
        writeRegistryCounter(vaultPath, counter)

        // Reescribir el archivo con el counter nuevo + re-seal (best-effort, no revierte el éxito si falla el I/O).
        runCatching {
            // The same inner blob is sealed again with a fresh IV under the new counter as AAD.
            // The PIN layer is not re-encrypted, so the salt and password ciphertext stay the
            // same.
            val resealedSealed = aesGcmSeal(outerKey, inner, aad = counter)
            val resealed = ByteArrayOutputStream().apply {
                write(SCHEME_HELLO)
                write(challenge)
                write(counter)
                write(resealedSealed)
            }
            fileFor(vaultPath).writeBytes(resealed.toByteArray())
        }

        return result
    }

    // Retira el PIN, el contador de fallos, el espejo del Registro y las claves TPM/Hello de la bóveda.
    fun remove(vaultPath: String) {
        runCatching { fileFor(vaultPath).delete() }
        resetFailures(vaultPath)
        deleteRegistryCounter(vaultPath)
        runCatching { TpmStore.deleteKey(tpmKeyName(vaultPath)) }
        runCatching { KeyCredentialStore.deleteKey(helloKeyName(vaultPath)) }
    }
}
