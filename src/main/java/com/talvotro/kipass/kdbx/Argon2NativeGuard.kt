package com.talvotro.kipass.kdbx

import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import de.mkammerer.argon2.jna.Argon2Library
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest

/**
 * Prépare le chargement de la bibliothèque native Argon2 embarquée, avant tout
 * chargement :
 * 1. la ressource embarquée est vérifiée contre son SHA-256 attendu ;
 * 2. elle est copiée dans un dossier par-utilisateur avec permissions strictes, puis le
 *    chargement vise CE fichier-là, dont le chemin est contrôlé après coup.
 * Tout échec rend `ensure()` false ; le résultat est mis en cache.
 */
object Argon2NativeGuard {

    /** SHA-256 attendus des natifs embarqués, par ressource. */
    private val shipped: Map<String, String> = mapOf(
        "darwin-aarch64/libargon2.dylib" to
            "8beda9a0477c4324f501692eaaf1570f00968c542753258e33c7fc1c2e65dc3a",
        "darwin-x86-64/libargon2.dylib" to
            "03bebb8ad4ed1b088a67b035f84d44f147a6e92ac6feaabd3af36ed90daa9103",
        "linux-aarch64/libargon2.so" to
            "20b12e0de71b2c5c6369091280a0a92451dcc8ea9a90355aade0cf0a9d2062e8",
        "linux-arm/libargon2.so" to
            "f1642d52f0543d76ad5895421c860a5581677f2f0854faaddaa7681624c7b71c",
        "linux-x86-64/libargon2.so" to
            "30c47b6591f53fd0b28ad9e679a9f8c62e21094251485a1fb06e8b81e2eeef45",
        "linux-x86/libargon2.so" to
            "b108ec582fce15d844a9152cca1d51c23b10984601fbabafd3a4585144c4b4b3",
        "win32-aarch64/argon2.dll" to
            "aeace927c7be9f9f3e7c3fb97580cd1b732759cf14e93adc4fcc437617554bc8",
        "win32-x86-64/argon2.dll" to
            "19333610dafb5bcf9269941a0aae0b440f1c13fb85dde68f05ea628181166cd2",
        "win32-x86/argon2.dll" to
            "376f2be5a9e309a8b3158cad5128b95f16b1bc95f9c2227f74a7c4c46166875f",
    )

    /**
     * Volatile so the double-checked read outside the lock sees the value written inside it.
     */
    @Volatile
    private var result: Boolean? = null

    fun ensure(): Boolean {
        result?.let { return it }
        synchronized(this) {
            result?.let { return it }
            // Any exception, including a failure to load the native library, becomes false and is
            // cached; later calls never retry.
            val ok = runCatching { prepare() }.getOrDefault(false)
            result = ok
            return ok
        }
    }

    private fun prepare(): Boolean {
        val prefix = Platform.RESOURCE_PREFIX // ex. linux-x86-64
        val file = when {
            Platform.isWindows() -> "argon2.dll"
            Platform.isMac() -> "libargon2.dylib"
            else -> "libargon2.so" // autres systèmes
        }
        val resource = "$prefix/$file"
        // Only resources listed in the table are accepted; an unlisted platform is refused before
        // any I/O.
        val expected = shipped[resource] ?: return false // plateforme inconnue → refus

        val bytes = Argon2NativeGuard::class.java.classLoader
            .getResourceAsStream(resource)?.use { it.readBytes() } ?: return false
        if (sha256(bytes) != expected) {
            return false // empreinte différente de celle attendue → refus
        }

        // Dossier par-utilisateur, un sous-dossier par empreinte de natif.
        val dir = File(configDir(), "native/" + expected.take(16)).apply {
            mkdirs()
            runCatching {
                Files.setPosixFilePermissions(toPath(), PosixFilePermissions.fromString("rwx------"))
            }
        }

        val target = File(dir, file)
        // The size check comes first and skips hashing a file of the wrong length.
        val current = target.isFile &&
            target.length() == bytes.size.toLong() && sha256(target.readBytes()) == expected
        if (!current) { // écriture via un fichier temporaire du même dossier, puis relecture
            val tmp = Files.createTempFile(dir.toPath(), file, ".tmp")
            try {
                Files.write(tmp, bytes)
                // POSIX permissions are best effort; on Windows the call fails and is ignored.
                runCatching {
                    Files.setPosixFilePermissions(
                        tmp, PosixFilePermissions.fromString("rw-------")
                    )
                }
                // The temporary file lives in the same folder, so the move stays on one
                // filesystem; deleteIfExists then only cleans up when the move failed.
                Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } finally {
                Files.deleteIfExists(tmp)
            }
            // Re-reads after the move to confirm the file on disk is the verified one.
            if (!target.isFile || sha256(target.readBytes()) != expected) return false
        }

        // Ajoute notre dossier au chemin de recherche, charge la bibliothèque, puis
        // vérifie que c'est bien le fichier vérifié qui a été chargé.
        NativeLibrary.addSearchPath("argon2", dir.absolutePath)
        val instance = Argon2Library.INSTANCE // force le chargement de "argon2"
        val loadedFile = NativeLibrary.getInstance("argon2").file
        // Any other file picked up from the search path, for example a system library, makes the
        // result false.
        return loadedFile != null && loadedFile.canonicalFile == target.canonicalFile
    }

    private fun configDir(): File {
        val os = (System.getProperty("os.name") ?: "").lowercase()
        return if (os.contains("win")) {
            File(System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local"), "Kipass")
        } else {
            File(System.getProperty("user.home"), ".kipass")
        }
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
