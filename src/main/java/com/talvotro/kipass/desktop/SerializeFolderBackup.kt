package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase

/**
 * Fabrique les octets d'une sauvegarde à partir de la base courante, via
 * [KdbxDatabase.serialize]. Le résultat est écrit ensuite par [writeFolderBackup].
 */
fun serializeFolderBackup(db: KdbxDatabase): ByteArray = db.serialize()
