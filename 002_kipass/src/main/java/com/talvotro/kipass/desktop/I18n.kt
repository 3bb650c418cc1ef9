package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * デスクトップUIの翻訳（最小i18n）。
 * 設計：英語基底 (strings_en.properties) + 言語別上書き (strings_<言語コード>.properties)。
 */
object I18n {
    /**
     * Loaded once when the object is first used; every lookup falls back to these English strings.
     */
    private val base: Map<String, String> = load("en")
    private val cache = HashMap<String, Map<String, String>>()
    /**
     * Compared against the part before "_", so both the old and new Hebrew codes count as right to
     * left.
     */
    private val RTL = setOf("ar", "fa", "ur", "iw", "he")

    /**
     * システムのロケールから翻訳候補の言語コードを優先順に返す。
     */
    private fun systemCandidates(): List<String> {
        val loc = Locale.getDefault()
        val lang = loc.language
        val country = loc.country
        val script = loc.script
        return buildList {
            if (lang == "zh") {
                // Traditional Chinese is chosen by the Hant script or by a TW, HK or MO region;
                // other Chinese falls through to plain "zh".
                if (script == "Hant" || (country in setOf("TW", "HK", "MO"))) add("zh_Hant")
            }
            if (lang == "pt") {
                if (country == "BR") add("pt_BR")
                // Added even for Brazil, so pt_PT is the next choice when no pt_BR file exists.
                add("pt_PT")
            } // ブラジルならpt_BR優先、それ以外はpt_PT
            // Norwegian "no" is tried as "nb" first, then as "no" itself.
            if (lang == "no") add("nb")
            // The bare language code always comes last, after any more specific variants.
            add(lang)
        }
    }

    /**
     * An empty preference picks the first candidate that has a non-empty overlay file, else "en";
     * a non-empty preference is used as given, even if no file exists for it.
     */
    private fun resolve(pref: String): String =
        if (pref.isEmpty()) systemCandidates().firstOrNull { overlay(it).isNotEmpty() } ?: "en" else pref

    // 設定が空ならシステム言語に追従。MutableStateなので変更時にcomposeが再組成される。
    var lang: String by mutableStateOf(resolve(Prefs.language))
        private set

    /**
     * ユーザーの選択を永続化し、解決した言語へ即時切り替える。空文字はシステム言語に追従。
     */
    fun setLanguage(pref: String) {
        // Saved before switching, so the stored value stays empty when the user chose to follow
        // the system.
        Prefs.language = pref
        lang = resolve(pref)
    }

    /**
     * 現在の言語が右から左へ書く言語ならtrue。
     */
    fun isRtl(): Boolean = lang.substringBefore("_") in RTL

    /**
     * 言語別上書きの読み込み結果をキャッシュして返す。
     */
    private fun overlay(code: String): Map<String, String> =
        cache.getOrPut(code) { load(code) }

    /**
     * 現在の言語で訳し、なければ基底(en)、それも無ければキー名を返す。
     */
    fun tr(key: String): String = overlay(lang)[key] ?: base[key] ?: key

    private fun load(langCode: String): Map<String, String> {
        val res = javaClass.getResourceAsStream("/i18n/strings_$langCode.properties")
            ?: return emptyMap()
        val out = HashMap<String, String>()
        res.bufferedReader(Charsets.UTF_8).useLines { lines ->
            for (line in lines) {
                val l = line.trim()
                if (l.isEmpty() || l.startsWith("#")) continue
                val eq = l.indexOf('=')
                // A line with no "=" or with "=" first has no key and is skipped.
                if (eq <= 0) continue
                // エスケープされた\nを改行に、\\を\に展開する
                out[l.substring(0, eq)] = l.substring(eq + 1)
                    .replace("\\n", "\n").replace("\\\\", "\\")
            }
        }
        return out
    }
}

/**
 * I18n.trの短縮形。
 */
fun tr(key: String): String = I18n.tr(key)
