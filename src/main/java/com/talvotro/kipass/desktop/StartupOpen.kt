package com.talvotro.kipass.desktop

import java.io.File

/**
 * A database file to open at startup, held until the UI is ready to take it.
 */
internal object StartupOpen {
    /**
     * Null until a file is set; it stays set until something resets it.
     */
    var file: File? = null
}
