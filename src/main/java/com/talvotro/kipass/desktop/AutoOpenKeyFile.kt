package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.AutoOpen
import com.talvotro.kipass.kdbx.AutoOpenTarget
import java.io.File

/** Charge le fichier clé lié par `AutoOpenTarget.keyFilePath`, résolu par rapport à [base] ; un fichier
 *  absent ou illisible ⇒ `null`. */
internal suspend fun autoOpenKeyFile(t: AutoOpenTarget, base: String): ByteArray? {
    val kff = File(AutoOpen.resolvePath(t.keyFilePath, base))
    // isFile rejects missing paths and directories, and a failed read still gives null through
    // runCatching.
    return if (kff.isFile) runCatching { kff.readBytes() }.getOrNull() else null
}
