package com.talvotro.kipass.desktop

import java.security.MessageDigest

/**
 * Réglages locaux du wipe anti-brute-force, par coffre, conservés dans les
 * préférences locales et recopiés dans l'ancrage externe.
 */
object EraseSettings {
    /**
     * The key is derived from a SHA-256 of the UTF-8 path, cut to 24 hex characters (96 bits), so
     * each vault gets its own preference key.
     */
    private fun thresholdKey(vaultPath: String): String {
        val h = MessageDigest.getInstance("SHA-256")
            .digest(vaultPath.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(24)
        return "erase_threshold_$h"
    }

    private fun counterKey(vaultPath: String): String {
        val h = MessageDigest.getInstance("SHA-256")
            .digest(vaultPath.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(24)
        return "erase_fails_$h"
    }

    /**
     * Seuil effectif pour la comparaison : le plus bas entre la préférence
     * locale et l'ancrage externe (écrits ensemble à chaque réglage) ; une
     * valeur nulle ou négative d'un côté laisse l'autre s'appliquer seul.
     */
    internal fun effectiveThreshold(pref: Int, anchor: Int): Int = when {
        pref <= 0 -> anchor
        anchor <= 0 -> pref
        else -> minOf(pref, anchor)
    }

    fun threshold(vaultPath: String): Int {
        // A missing or non-numeric preference reads as 0, meaning no threshold on this side.
        val pref = Prefs.getString(thresholdKey(vaultPath), "0").toIntOrNull() ?: 0
        val anchor = EraseAnchor.read(vaultPath)?.first?.toInt() ?: 0
        return effectiveThreshold(pref, anchor)
    }

    fun setThreshold(vaultPath: String, n: Int) {
        // Zero or negative input is stored as 0, which disables the wipe.
        val threshold = if (n > 0) n else 0
        Prefs.putString(thresholdKey(vaultPath), threshold.toString())
        // Changing the threshold also restarts the failure count on both sides.
        Prefs.putString(counterKey(vaultPath), "0")
        EraseAnchor.write(vaultPath, threshold, 0)
    }

    fun bumpFailures(vaultPath: String): Int {
        val prefNext = (Prefs.getString(counterKey(vaultPath), "0").toIntOrNull() ?: 0) + 1
        val anchorBase = EraseAnchor.read(vaultPath)?.second?.toInt() ?: 0
        // Taking the higher of the two counts means that resetting only one store cannot lower the
        // count; for example, pref 2 and anchor 5 give 6.
        val next = maxOf(prefNext, anchorBase + 1)
        Prefs.putString(counterKey(vaultPath), next.toString())
        // The anchor gets the effective threshold, which may be lower than the local preference.
        EraseAnchor.write(vaultPath, threshold(vaultPath), next)
        return next
    }

    fun resetFailures(vaultPath: String) {
        Prefs.putString(counterKey(vaultPath), "0")
        // The anchor keeps the current effective threshold while its counter returns to 0.
        EraseAnchor.write(vaultPath, threshold(vaultPath), 0)
    }

    fun clear(vaultPath: String) {
        Prefs.putString(thresholdKey(vaultPath), "0")
        Prefs.putString(counterKey(vaultPath), "0")
        EraseAnchor.clear(vaultPath)
    }
}
