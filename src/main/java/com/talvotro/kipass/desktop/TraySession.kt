package com.talvotro.kipass.desktop

/** Session exposée au menu tray. */
class TraySession(
    val id: String,
    val name: String,
    val hasTotp: Boolean,
)
