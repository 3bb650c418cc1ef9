package com.talvotro.kipass.desktop

/** Resultado de verificar la integridad del log. */
enum class AuditIntegrity { OK, LEGACY_UNVERIFIABLE, BROKEN }
