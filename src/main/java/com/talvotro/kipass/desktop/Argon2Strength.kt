package com.talvotro.kipass.desktop

/** Niveau de force Argon2id des nouvelles bases (mémoire en MiB, itérations).
 *  [labelKey] = clé i18n (libellé distinct de la valeur persistée). */
internal enum class Argon2Strength(
    val memMiB: Int,
    val iters: Int,
    val labelKey: String,
) {
    /**
     * Argument order is memory in MiB then iterations, e.g. STRONG is 256 MiB with 4 passes.
     */
    FAST(32, 2, "strength_fast"),
    BALANCED(64, 3, "strength_balanced"),
    STRONG(256, 4, "strength_strong"),
}
