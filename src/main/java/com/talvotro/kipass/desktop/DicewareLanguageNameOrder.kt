package com.talvotro.kipass.desktop

import kotlin.comparisons.compareValues

/** Orders languages by their English name so the list reads alphabetically. */
internal class DicewareLanguageNameOrder : Comparator<DicewareLanguage> {
    /**
     * PT_BR is looked up under "pt_BR" instead of its code; every other language uses its code.
     */
    override fun compare(a: DicewareLanguage, b: DicewareLanguage): Int =
        compareValues(
            langEnglishName(if (a == DicewareLanguage.PT_BR) "pt_BR" else a.code),
            langEnglishName(if (b == DicewareLanguage.PT_BR) "pt_BR" else b.code),
        )
}
