package com.talvotro.kipass.desktop

/**
 * Orders codes by their English language name, ignoring case, rather than by the code itself.
 */
internal val byEnglishName: Comparator<String> =
    compareBy { langEnglishName(it).lowercase() }
