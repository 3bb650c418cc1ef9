package com.talvotro.kipass.desktop

import java.io.File

/** Lit les octets d'une base auto-open ; un fichier illisible ⇒ `null`. */
internal suspend fun autoOpenBytes(cf: File): ByteArray? = runCatching { cf.readBytes() }.getOrNull()
