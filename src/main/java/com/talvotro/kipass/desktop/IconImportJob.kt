package com.talvotro.kipass.desktop

import java.io.File

/**
 * Adds the image [file] — or every image of a .zip — as custom icons of [vault]'s base and
 * returns how many icons are new (an icon the base already holds is not added again). The caller
 * saves the base.
 */
internal fun importIcons(vault: Vault, file: File): Int {
    val known = vault.db.getCustomIcons().map { it.first }.toMutableSet()
    // addCustomIcon's result is added to the set of known icons; add returns false when it is
    // already there, so only new icons are counted.
    return CustomIconImport.icons(file.name, file.readBytes()).count { known.add(vault.db.addCustomIcon(it)) }
}
