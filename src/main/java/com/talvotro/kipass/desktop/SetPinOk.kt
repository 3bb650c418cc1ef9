package com.talvotro.kipass.desktop

import java.io.File

// Enregistre le PIN ; vrai si OK.
internal fun setPinOk(f: File, pin: String, secret: String): Boolean = PinStore.setPin(f.absolutePath, pin, secret)
