/*
 * Orders cloud entries by the wrapped comparator, then breaks ties by lowercased name, so "a"
 * comes before "B".
 */
package com.talvotro.kipass.desktop

internal class NameThenComparator(private val previous: Comparator<CloudEntry>) : Comparator<CloudEntry> {
    override fun compare(a: CloudEntry, b: CloudEntry): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
