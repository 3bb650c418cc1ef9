/*
 * Orders cloud entries so that folders come before files.
 */
package com.talvotro.kipass.desktop

/** Folders before files. */
internal class CloudFoldersFirst<T> : Comparator<CloudEntry> {
    /**
     * false sorts before true; for a folder a and a file b, compareValues(false, true) is
     * negative.
     */
    override fun compare(a: CloudEntry, b: CloudEntry): Int =
        compareValues(b.isFolder, a.isFolder)
}
