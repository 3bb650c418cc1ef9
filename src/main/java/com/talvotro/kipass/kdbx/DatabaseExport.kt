package com.talvotro.kipass.kdbx

import java.util.ArrayList

/**
 * Exports a decrypted in-memory [KdbxGroup] tree as a CSV document. Fields
 * with commas, quotes or line breaks are quoted, and any field that starts
 * with = + - @ tab or CR is prefixed with a single quote (formula injection).
 */
object DatabaseExport {
    val exportHeader = listOf("Title", "Username", "Password", "URL", "Notes", "TOTP", "Tags", "Folder")

    /** Render the entry tree as CSV; entries directly in [root] get an empty folder. */
    fun csv(root: KdbxGroup): String {
        val rows = ArrayList<List<String>>()
        rows.add(exportHeader)
        root.entries.forEach { rows.add(csvRowFor(it, "")) }
        // A subgroup with an empty name is skipped together with everything below it. The root's
        // own name never appears in a path.
        root.subgroups.forEach { if (it.name.isNotEmpty()) csvWalk(rows, it, listOf(it.name)) }
        // Rows are separated by CRLF, and no line break follows the last row.
        return rows.joinToString("\r\n") { row ->
            row.joinToString(",") { escape(it) }
        }
    }

    /**
     * CSV escaping. Spreadsheets execute a cell starting with = + - @ tab
     * or CR as a formula, so such fields are prefixed with a single quote.
     */
    private fun escape(field: String): String {
        // The formula check looks at the raw field, and quoting comes afterwards, so the added
        // quote ends up inside any surrounding double quotes.
        val neutered = if (field.isNotEmpty() && field[0] in "=+-@\t\r") "'$field" else field
        if (neutered.none { it == ',' || it == '"' || it == '\n' || it == '\r' }) return neutered
        // Embedded quotes are doubled, so a"b becomes "a""b".
        return "\"" + neutered.replace("\"", "\"\"") + "\""
    }

    private fun csvRowFor(e: KdbxEntry, folder: String): List<String> =
        listOf(e.title, e.username, e.password, e.url, e.notes, e.stringField("otp"), e.tags, folder)

    private fun csvWalk(rows: ArrayList<List<String>>, g: KdbxGroup, path: List<String>) {
        // Folder names are joined with "/", so path ["Work","Mail"] gives Work/Mail. A "/" inside
        // a name is not escaped.
        g.entries.forEach { rows.add(csvRowFor(it, path.joinToString("/"))) }
        g.subgroups.forEach { if (it.name.isNotEmpty()) csvWalk(rows, it, path + it.name) }
    }
}
