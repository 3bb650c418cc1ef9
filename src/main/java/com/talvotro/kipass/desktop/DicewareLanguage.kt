package com.talvotro.kipass.desktop

enum class DicewareLanguage(val code: String, val resource: String) {
    EN("en", "/eff_wordlist.txt"),
    FR("fr", "/wordlist_fr.txt"),
    DE("de", "/wordlist_de.txt"),
    ES("es", "/wordlist_es.txt"),
    IT("it", "/wordlist_it.txt"),
    CA("ca", "/wordlist_ca.txt"),
    /**
     * The code has no separator, unlike the enum name, and it must equal the stored value for
     * byCode to match.
     */
    PT_BR("ptbr", "/wordlist_ptbr.txt"),
    UK("uk", "/wordlist_uk.txt"),
    ZH("zh", "/wordlist_zh.txt"),
    LA("la", "/wordlist_la.txt"),
    FI("fi", "/wordlist_fi.txt"),
    PL("pl", "/wordlist_pl.txt"),
    TR("tr", "/wordlist_tr.txt"),
    NL("nl", "/wordlist_nl.txt"),
    JA("ja", "/wordlist_ja.txt"),
    NO("no", "/wordlist_no.txt"),
    HU("hu", "/wordlist_hu.txt");

    companion object {
        /**
         * Unknown codes fall back to EN instead of failing, so a stale stored setting still picks
         * a list.
         */
        fun byCode(code: String): DicewareLanguage = values().firstOrNull { it.code == code } ?: EN
    }
}
