package com.talvotro.kipass.desktop

/**
 * Orders codes by their English language name, ignoring case, rather than by the code itself.
 */
internal val byEnglishName: Comparator<String> =
    compareBy { langEnglishName(it).lowercase() }

/** English name of a bundle code such as "pt_BR" or "sr_Latn" (from the JDK's locale names). */
internal fun langEnglishName(code: String): String =
    java.util.Locale.forLanguageTag(code.replace('_', '-')).getDisplayName(java.util.Locale.ENGLISH).ifEmpty { code }
