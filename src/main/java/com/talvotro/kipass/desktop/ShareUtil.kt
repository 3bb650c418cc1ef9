/*
 * Exposes attachment bytes to the desktop. tempFileFor writes them into one per-run owner-only
 * directory. dragFileFor gives each drag its own private directory and schedules its deletion on a
 * single daemon thread. The clipboard and reveal helpers hand a finished file to the operating
 * system. liveDragFiles is the state shared by dragFileFor, discard and discardAllDragFiles, so
 * pending drag files can also be removed before their timer fires.
 */
package com.talvotro.kipass.desktop

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Partage des pièces jointes : fichiers temporaires privés, glisser-déposer
 * avec effacement différé, presse-papiers et affichage dans l'explorateur.
 */
object ShareUtil {
    /**
     * Created lazily on the first drag, and a daemon thread so pending cleanups never keep the JVM
     * alive.
     */
    private val dragCleaner: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "kipass-drag-cleanup").apply { isDaemon = true }
        }
    }
    /**
     * A concurrent set because the cleanup thread removes entries while UI callers add them.
     */
    private val liveDragFiles: MutableSet<File> = ConcurrentHashMap.newKeySet()
    /**
     * Matches Windows device names with or without an extension, e.g. "nul.txt" or "COM1".
     */
    private val windowsReserved = Regex("^(CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9])(\\..*)?$", RegexOption.IGNORE_CASE)
    /**
     * Fresh per-run directory for shared attachments; createTempDirectory makes it owner-only on
     * POSIX from creation on.
     */
    private val sharedDir: File by lazy {
        Files.createTempDirectory("kipass-shared-attachments-").toFile().apply { deleteOnExit() }
    }

    /** Écrit les données dans un fichier temporaire privé, effacé à la sortie. */
    fun tempFileFor(name: String, data: ByteArray): File {
        val dir = sharedDir
        dir.mkdirs()
        // Each pair first clears the permission for everyone, then grants it to the owner only,
        // and this is reapplied on every call.
        dir.setReadable(false, false); dir.setReadable(true, true)
        dir.setWritable(false, false); dir.setWritable(true, true)
        dir.setExecutable(false, false); dir.setExecutable(true, true)
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so
        // "rapport final.pdf" becomes "rapport_final.pdf".
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "piece-jointe" }
        // The first 4 hash bytes give an 8-hex-digit prefix, so two attachments with the same name
        // but different content land in different files, while identical name and content rewrite
        // the same file.
        val shortDigest = MessageDigest.getInstance("SHA-256")
            .digest(data)
            .take(4)
            .joinToString("") { "%02x".format(it) }
        val f = File(dir, "$shortDigest-$safe")
        f.writeBytes(data)
        f.setReadable(false, false); f.setReadable(true, true)
        f.setWritable(false, false); f.setWritable(true, true)
        f.deleteOnExit()
        return f
    }

    /** Prépare un fichier de glisser-déposer privé, effacé après keepMillis. */
    fun dragFileFor(
        name: String,
        data: ByteArray,
        keepMillis: Long = Prefs.dragOutKeepSeconds * 1000L,
    ): File {
        // On POSIX file systems the directory and file are created with owner-only modes from the
        // start; elsewhere default permissions apply.
        val posix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix")
        val root = Path.of(System.getProperty("java.io.tmpdir"))
        val privateDir = if (posix) {
            val dirPermissions = PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rwx------"),
            )
            Files.createTempDirectory(root, "kipass-drag-", dirPermissions)
        } else {
            Files.createTempDirectory(root, "kipass-drag-")
        }
        val target = privateDir.resolve(safeDragName(name))
        if (posix) {
            val filePermissions = PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rw-------"),
            )
            // The directory is brand new, so createFile cannot collide, and the write then fills
            // the already restricted file.
            Files.createFile(target, filePermissions)
            Files.write(target, data)
        } else {
            Files.write(target, data)
        }

        val file = target.toFile()
        val dir = privateDir.toFile()
        file.deleteOnExit()
        dir.deleteOnExit()
        // The file is tracked before the timer is set so that discardAllDragFiles can also reach
        // it early.
        liveDragFiles += file
        dragCleaner.schedule({ discard(file) }, keepMillis, TimeUnit.MILLISECONDS)
        return file
    }

    /**
     * Removing an already discarded file is harmless; the parent delete succeeds only once the
     * directory is empty, and any error is swallowed.
     */
    fun discard(file: File) {
        liveDragFiles.remove(file)
        runCatching {
            file.delete()
            file.parentFile?.delete()
        }
    }

    fun discardAllDragFiles() {
        // Iterates over a snapshot because discard removes from the set during the loop.
        liveDragFiles.toList().forEach(::discard)
    }

    internal fun safeDragName(name: String): String {
        // Path separators, characters Windows forbids, and control or format characters become
        // "_", then leading dots and trailing dots or spaces are stripped: "..a:b. " becomes
        // "a_b".
        val cleaned = name
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}\\p{Cf}]"), "_")
            .trim()
            .trimStart('.')
            .trimEnd('.', ' ')
        // "CON.txt" becomes "_CON.txt" so Windows does not treat it as a device.
        val safe = if (windowsReserved.matches(cleaned)) "_$cleaned" else cleaned
        return safe.ifBlank { "piece-jointe" }
    }

    /** Place sur le presse-papiers système (objet fichier). */
    fun copyToClipboard(file: File): Boolean = runCatching {
        // Offers only the file-list flavor, so paste targets receive a one-element list.
        val transferable = object : Transferable {
            override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor == DataFlavor.javaFileListFlavor
            override fun getTransferData(flavor: DataFlavor): Any {
                if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
                return listOf(file)
            }
        }
        // No clipboard owner is registered; any failure while accessing the clipboard makes the
        // function return false.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(transferable, null)
        true
    }.getOrDefault(false)

    /** Ouvre l'explorateur de fichiers natif à l'emplacement du fichier. */
    fun reveal(file: File) {
        try {
            val os = System.getProperty("os.name").lowercase()
            when {
                // Finder is asked to select the file itself.
                os.contains("mac") -> ProcessBuilder("open", "-R", file.absolutePath).start()
                // Explorer opens the folder with the file highlighted.
                os.contains("win") -> ProcessBuilder("explorer", "/select,${file.absolutePath}").start()
                else -> {
                    // Other systems can only open the containing directory.
                    val dir = if (file.isFile) (file.parentFile ?: file) else file
                    if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(dir)
                    else ProcessBuilder("xdg-open", dir.absolutePath).start()
                }
            }
        } catch (_: Exception) {}
    }
}
