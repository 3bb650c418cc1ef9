package com.talvotro.kipass.desktop

import java.io.File

/** Export : CSV, ou copie kdbx restreinte au propriétaire ; `true` si l'export a réussi (une cible
 *  absente compte comme un échec). */
internal suspend fun exportOk(csv: Boolean, v: Vault, target: File?): Boolean = runCatching {
    // A null target throws here, and runCatching turns that into false.
    if (csv) exportCsv(v.db, target!!)
    else {
        target!!.writeBytes(v.db.serialize())
        restrictToOwner(target)
    }
    AuditLog.record(AuditLog.EXPORTED, v.auditName, method = tr(if (csv) "export_csv" else "export_kdbx"))
}.isSuccess
