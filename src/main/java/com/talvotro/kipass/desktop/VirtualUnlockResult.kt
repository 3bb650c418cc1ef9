package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File

// Resolution de la cle virtuelle (I/O) : lit la graine de defi du fichier et en calcule la reponse.
internal fun virtualUnlockResult(f: File): Result<ByteArray> = runCatching {
    // A missing seed or virtual key becomes a failed Result, not null.
    val seed = KdbxDatabase.challengeSeed(f.readBytes())
        ?: error("Graine de défi introuvable.")
    VirtualKey.response(seed) ?: error("Aucune clé virtuelle.")
}
