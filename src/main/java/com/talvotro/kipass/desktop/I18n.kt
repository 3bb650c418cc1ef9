package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.text.Charsets

// =============================================================================
// LANGUAGE: bundled, dynamic, live switching
//
// Translations ship as properties-style files in resources/i18n
// (`strings_<code>.properties`, `%1$s` placeholders, `\n` in values). The base
// is English. Switching language is a single Compose state change, so readers
// re-compose immediately, no restart.
// =============================================================================

object I18n {
    private val base: Map<String, String> = load("en")
    private val cache = java.util.concurrent.ConcurrentHashMap<String, Map<String, String>>()
    private val RTL = setOf("ar", "fa", "ur", "iw", "he")

    // One-time migration of a stored plain "sr" preference to "sr_Latn".
    init {
        // The flag makes this run once, so a later explicit "sr" choice is not rewritten again.
        if (!Prefs.serbianScriptMigrated) {
            if (Prefs.language == "sr") Prefs.language = "sr_Latn"
            Prefs.serbianScriptMigrated = true
        }
    }

    /** Currently selected language code (resolved), a Compose snapshot state so
     *  readers recompose on change. */
    var lang by mutableStateOf(resolve(Prefs.language)); private set

    /** The bundled languages (codes only). */
    val bundleCodes = listOf(
        "af", "ar", "az", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en_GB", "eo",
        "es", "et", "fa", "fi", "fr", "gl", "hi", "hr", "hu", "in", "it", "iw", "ja", "ko",
        "lv", "ml", "mr", "my", "nb", "ne", "nl", "or", "pl", "pt_BR", "pt_PT", "ro", "ru",
        "sk", "sl", "sr", "sr_Latn", "sv", "te", "th", "tr", "uk", "ur", "vi", "zh",
        "zh_Hant")

    /** Resolution order for one system `Locale`: most specific first. */
    private fun systemCandidates(): List<String> {
        val loc = java.util.Locale.getDefault()
        val lg = loc.language; val region = loc.country; val script = loc.script
        val out = mutableListOf<String>()
        if (lg == "zh") {
            // Traditional Chinese is chosen by script or by the TW, HK and MO regions; otherwise
            // plain "zh" applies.
            if (script == "Hant" || region in setOf("TW", "HK", "MO")) out += "zh_Hant"
        }
        // Every Portuguese locale gets "pt_PT" as a fallback after "pt_BR", because no plain "pt"
        // file is bundled.
        if (lg == "pt") { if (region == "BR") out += "pt_BR"; out += "pt_PT" }
        if (lg == "sr") {
            if (script == "Latn" || loc.toLanguageTag().contains("Latn")) out += "sr_Latn"
        }
        // Java reports Norwegian Bokmål as "no", but the bundle is named "nb".
        if (lg == "no") out += "nb"
        out += lg
        return out
    }

    private fun resolve(pref: String): String {
        // An empty preference means "follow the system": the first candidate with a bundled file
        // wins, else English.
        if (pref.isEmpty()) return systemCandidates().firstOrNull { overlay(it).isNotEmpty() } ?: "en"
        return pref
    }

    fun setLanguage(pref: String) { Prefs.language = pref; lang = resolve(pref) }

    /** True for right-to-left scripts. */
    val isRtl: Boolean get() = lang.substringBefore("_") in RTL

    /** Overlay for an arbitrary code (lazily loaded + cached). */
    private fun overlay(code: String): Map<String, String> =
        cache.getOrPut(code) { load(code) }

    /** Translate in an explicit language, falling back to English, then the key. */
    fun trIn(code: String, key: String): String = overlay(code)[key] ?: base[key] ?: key

    /** Translate the key in the active language, falling back to English, then the key. */
    fun tr(key: String): String = overlay(lang)[key] ?: base[key] ?: key

    /** Loads `strings_<code>.properties` from resources as a Properties-style map. */
    private fun load(langCode: String): Map<String, String> {
        val stream = I18n::class.java.getResourceAsStream("/i18n/strings_$langCode.properties")
            ?: return emptyMap()
        val map = HashMap<String, String>()
        stream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.forEach { raw ->
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) return@forEach
                val eq = line.indexOf('=')
                // Lines with no '=' or an empty key are skipped.
                if (eq <= 0) return@forEach
                // Unescape `\n` to a newline and `\\` to a single backslash.
                val value = line.substring(eq + 1)
                    .replace("\\n", "\n").replace("\\\\", "\\")
                // Only the first '=' splits, so values may contain '='.
                map[line.substring(0, eq)] = value
            }
        }
        return map
    }
}

/** Global translate in the active language. */
fun tr(key: String): String = I18n.tr(key)

/** Translate then format `%1$s` / `%2$d` placeholders. */
fun trf(key: String, vararg args: Any): String = formatPlaceholders(tr(key), *args)

/** Substitute `%n$s` (and `%s`) placeholders with [args]. Supports positional
 *  references so translators may reorder freely. */
fun formatPlaceholders(template: String, vararg args: Any): String {
    var seq = 0
    // Unnumbered placeholders take args in order; numbered ones are 1-based. For example, "%2$s
    // %1$s" with ("a","b") gives "b a".
    return Regex("""%(?:(\d+)\$)?[sd]""").replace(template) { m ->
        val idx = m.groupValues[1].let { if (it.isNotEmpty()) it.toInt() - 1 else seq++ }
        // A placeholder with no matching arg is left as written.
        if (idx in args.indices) args[idx].toString() else m.value
    }
}
