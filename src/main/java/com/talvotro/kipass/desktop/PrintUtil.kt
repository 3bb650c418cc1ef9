package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxGroup
import java.awt.Image
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.text.DateFormat
import java.util.Base64
import java.util.Date
import java.util.Hashtable
import javax.imageio.ImageIO
import javax.swing.JEditorPane
import javax.swing.text.html.HTMLDocument

/**
 * Desktop printing: renders HTML through Swing's `JEditorPane.print(...)`, which opens the OS print dialog.
 */
object PrintUtil {

    /**
     * Shows the OS print dialog and prints [html] on a background thread; [onPrinted] runs there
     * once the job is printed, not when the dialog is cancelled.
     */
    fun printHtml(jobName: String, html: String, onPrinted: () -> Unit = {}) {
        // Printing runs on its own thread because the dialog and the print job block until they
        // finish; any failure ends silently and the caller never learns of it.
        Thread({
            try {
                val pane = htmlPane(html)
                pane.isEditable = false
                pane.name = jobName
                // The first true shows the print dialog and the last runs the job interactively;
                // both null formats use the pane's own content.
                if (pane.print(null, null, true, null, null, true)) onPrinted()
            } catch (_: Exception) {
                // Printing failures are ignored.
            }
        }, "kipass-print").start()
    }

    /**
     * A pane showing [html]. Swing's HTML view knows no data: URLs, so each inline PNG (the QR
     * codes of [sharesHtml]) goes into the document's image cache under a name of its own, which
     * the page then names instead.
     */
    internal fun htmlPane(html: String): JEditorPane {
        val pane = JEditorPane()
        pane.contentType = "text/html"
        val base = URL(null, "kipass-print:/", object : URLStreamHandler() {
            override fun openConnection(u: URL): URLConnection = throw IOException(u.toString())
        })
        val images = Hashtable<URL, Image>()
        val page = Regex("src='data:image/png;base64,([A-Za-z0-9+/=]+)'").replace(html) { m ->
            val name = "image${images.size}.png"
            ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(m.groupValues[1])))
                ?.let { images[URL(base, name)] = it }
            "src='$name'"
        }
        (pane.document as HTMLDocument).apply {
            this.base = base
            putProperty("imageCache", images)
        }
        pane.text = page
        return pane
    }

    /**
     * The ampersand is replaced first, or the entities added by the later replaces would be
     * escaped again. Single quotes are not escaped, so the output is fit for text and
     * double-quoted attributes only.
     */
    fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun metaLine(fileName: String): String {
        val date = DateFormat.getDateInstance(DateFormat.LONG).format(Date())
        return "<div class='meta'>${esc(fileName.ifEmpty { "Kipass" })} &middot; ${esc(date)}</div>"
    }

    /** Printable HTML of a whole database: every entry grouped by folder, in browsing order (recycle bin skipped). */
    fun databaseHtml(
        db: KdbxDatabase,
        fileName: String,
        userLabel: String,
        passLabel: String,
        notesLabel: String,
    ): String {
        val sb = StringBuilder()
        sb.append("<html><head><style>")
        sb.append("body{font-family:sans-serif;font-size:12px;color:#000}h1{font-size:18px}")
        sb.append("h2{font-size:14px;margin-top:16px}")
        sb.append(".t{font-weight:bold}.f{margin-left:12px}.k{color:#555}.meta{color:#777;font-size:11px}")
        sb.append("</style></head><body>")
        sb.append("<h1>").append(esc(db.databaseName.ifEmpty { "Kipass" })).append("</h1>")
        sb.append(metaLine(fileName))
        val binUuid = db.getRecycleBin()?.uuid

        fun renderGroup(g: KdbxGroup, path: String) {
            // The recycle bin is skipped together with all its subgroups, since the return comes
            // before the recursion.
            if (g.uuid == binUuid) return
            // The root gets a path of only its own name, and deeper groups are joined with " > ",
            // for example "Root > Mail > Work".
            val here = if (path.isEmpty()) g.name else "$path > ${g.name}"
            // Groups without entries print no heading, but their subgroups are still walked.
            if (g.entries.isNotEmpty()) {
                sb.append("<h2>").append(esc(here)).append("</h2>")
                for (e in g.entries) {
                    sb.append("<div class='t'>").append(esc(e.title.ifEmpty { "-" })).append("</div>")
                    fun field(label: String, value: String) {
                        // Empty values print no line at all, so a missing field leaves no blank
                        // label.
                        if (value.isNotEmpty()) sb.append("<div class='f'><span class='k'>").append(esc(label))
                            .append(" :</span> ").append(esc(value)).append("</div>")
                    }
                    field(userLabel, e.username)
                    field(passLabel, e.password)
                    field("URL", e.url)
                    val otp = e.stringField("otp")
                    if (otp.isNotEmpty()) field("TOTP", otp)
                    // The custom field "otp" is printed once as TOTP above, so it is skipped here
                    // to avoid a duplicate line.
                    for (f in e.customFields) if (f.key != "otp") field(f.key, f.value)
                    field(notesLabel, e.notes)
                    sb.append("<hr>")
                }
            }
            for (sub in g.subgroups) renderGroup(sub, here)
        }

        renderGroup(db.rootGroup, "")
        sb.append("</body></html>")
        return sb.toString()
    }

    /** Printable HTML of a virtual key: its hex code with a title and a note. */
    fun virtualKeyHtml(hex: String, title: String, note: String): String {
        val sb = StringBuilder()
        sb.append("<html><head><style>")
        sb.append("body{font-family:sans-serif;font-size:13px;color:#000}h1{font-size:18px}")
        sb.append(".hex{font-family:monospace;font-size:15px;margin:16px 0;padding:12px}")
        sb.append(".note{color:#555}.meta{color:#777;font-size:11px}")
        sb.append("</style></head><body>")
        sb.append("<h1>").append(esc(title)).append("</h1>")
        sb.append(metaLine(""))
        sb.append("<div class='hex'>").append(esc(hex)).append("</div>")
        sb.append("<p class='note'>").append(esc(note)).append("</p>")
        sb.append("</body></html>")
        return sb.toString()
    }

    /** Printable HTML of the shares as QR code sheets: each part carries a scannable QR plus the code beside it. */
    fun sharesHtml(
        title: String,
        intro: String,
        howto: String,
        warning: String,
        tools: String,
        cutHere: String,
        partLabel: String,
        forLabel: String,
        parts: List<Triple<Int, String, String>>,
    ): String {
        val sb = StringBuilder()
        sb.append("<html><head><style>")
        sb.append("body{font-family:sans-serif;font-size:12px;color:#000}")
        sb.append("h1{font-size:16px;margin:0 0 4px 0}")
        sb.append(".hdr{font-weight:bold;font-size:13px;margin:2px 0 4px 0}")
        sb.append(".val{font-family:monospace;font-size:12px}")
        sb.append(".note{color:#555;font-size:11px;margin-top:4px}")
        sb.append(".tools{color:#555;font-size:10px;margin-top:4px}")
        sb.append(".cut{color:#888;font-size:10px;text-align:center;margin:12px 0}")
        sb.append("</style></head><body>")
        // Each Triple holds the part number, the owner (blank for none) and the encoded value that
        // the QR carries.
        parts.forEachIndexed { i, (n, owner, value) ->
            val png = QrEncoder.pngBytes(value)
            sb.append("<div>")
            sb.append("<h1>").append(esc(title)).append("</h1>")
            sb.append("<div class='hdr'>").append(esc(partLabel)).append(' ').append(n)
            if (owner.isNotBlank()) sb.append(" &mdash; ").append(esc(forLabel)).append(' ').append(esc(owner))
            sb.append("</div>")
            // The QR left, the readable code right, so the printed sheet is both scannable and typeable.
            sb.append("<table cellpadding='6'><tr><td valign='top'>")
            // When the QR cannot be produced, the cell stays empty and the typed code alone still
            // carries the share.
            if (png != null) {
                sb.append("<img width='150' height='150' src='data:image/png;base64,")
                    .append(java.util.Base64.getEncoder().encodeToString(png)).append("'>")
            }
            sb.append("</td><td valign='top'><div class='val'>").append(esc(value)).append("</div></td></tr></table>")
            sb.append("<div class='note'>").append(esc(intro)).append("<br>").append(esc(howto)).append("<br>")
                .append(esc(warning)).append("</div>")
            if (tools.isNotBlank()) sb.append("<div class='tools'>").append(esc(tools)).append("</div>")
            sb.append("</div>")
            // Parts are laid out two to a sheet: after an even index comes a cut line, after an
            // odd index a page break, and nothing follows the last part, so no blank trailing page
            // is printed.
            val isLast = i == parts.size - 1
            when {
                isLast -> {}
                i % 2 == 0 -> sb.append("<div class='cut'>&#9988; - - - - - - - - - - ").append(esc(cutHere))
                    .append(" - - - - - - - - - -</div>")
                else -> sb.append("<div style='page-break-after:always'></div>")
            }
        }
        sb.append("</body></html>")
        return sb.toString()
    }

}
