package com.talvotro.kipass.kdbx

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLEncoder
import java.util.zip.ZipInputStream
import org.json.JSONObject

object OnePuxImport {
    data class Result(val imported: Int, val skipped: Int)

    fun importArchive(input: InputStream, into: KdbxGroup): Result {
        val json = extractExportData(input) ?: return Result(0, 0)
        if (!JsonSafety.depthOK(json)) return Result(0, 0)
        /**
         * Malformed JSON gives an empty result rather than an exception.
         */
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return Result(0, 0)
        val accounts = root.optJSONArray("accounts") ?: return Result(0, 0)

        var imported = 0
        var skipped = 0
        val groups = HashMap<String, KdbxGroup>()

        /**
         * Vaults with the same name share one group. A nameless vault imports straight into the
         * target group.
         */
        fun groupFor(name: String): KdbxGroup =
            if (name.isEmpty()) into else groups.getOrPut(name) { into.addGroup(name) }

        for (a in 0 until accounts.length()) {
            val account = accounts.optJSONObject(a) ?: continue
            val vaults = account.optJSONArray("vaults") ?: continue
            for (v in 0 until vaults.length()) {
                val vault = vaults.optJSONObject(v) ?: continue
                val target = groupFor(vault.optJSONObject("attrs")?.optString("name", "") ?: "")
                val items = vault.optJSONArray("items") ?: continue
                for (i in 0 until items.length()) {
                    // An array slot that is not an object, or that has no "item", still counts as
                    // skipped.
                    val envelope = items.optJSONObject(i)?.optJSONObject("item") ?: run {
                        skipped++; continue
                    }
                    val state = envelope.optString("state")
                    // Items without a state count as active. Any other stated value, such as
                    // archived or trashed, is skipped and counted.
                    if (state.isNotEmpty() && state != "active") { skipped++; continue }
                    if (importItem(envelope, target)) imported++ else skipped++
                }
            }
        }
        return Result(imported, skipped)
    }

    /** Pull `export.data` out of the .1pux zip. Hard cap on the read so
     *  a decompression bomb can't exhaust memory. */
    private fun extractExportData(input: InputStream): String? {
        val maxBytes = 100 * 1024 * 1024
        return runCatching {
            ZipInputStream(input).use { zin ->
                var entry = zin.nextEntry
                while (entry != null) {
                    // The data file may sit at the zip root or inside a folder. Only the first
                    // match is read.
                    if (entry.name == "export.data" || entry.name.endsWith("/export.data")) {
                        val out = ByteArrayOutputStream()
                        val buf = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            val n = zin.read(buf)
                            if (n < 0) break
                            total += n
                            // The cap counts decompressed bytes as they are read, so an entry that
                            // inflates past 100 MiB stops at the first chunk over the limit and
                            // the whole import yields nothing.
                            if (total > maxBytes) return@runCatching null
                            out.write(buf, 0, n)
                        }
                        return@runCatching out.toString("UTF-8")
                    }
                    entry = zin.nextEntry
                }
                null
            }
        }.getOrNull()
    }

    private fun importItem(item: JSONObject, target: KdbxGroup): Boolean {
        val overview = item.optJSONObject("overview") ?: JSONObject()
        val details = item.optJSONObject("details") ?: JSONObject()

        val title = overview.optString("title", "")
        var url = overview.optString("url", "")
            .ifEmpty { overview.optJSONArray("urls")?.optJSONObject(0)?.optString("url", "") ?: "" }
        val notes = details.optString("notesPlain", "")

        var username = ""
        var password = ""
        details.optJSONArray("loginFields")?.let { loginFields ->
            for (f in 0 until loginFields.length()) {
                val field = loginFields.optJSONObject(f) ?: continue
                when (field.optString("designation")) {
                    "username" -> if (username.isEmpty()) username = field.optString("value", "")
                    "password" -> if (password.isEmpty()) password = field.optString("value", "")
                }
            }
        }

        var totpRaw = ""
        val custom = ArrayList<Triple<String, String, Boolean>>()
        details.optJSONArray("sections")?.let { sections ->
            for (s in 0 until sections.length()) {
                val section = sections.optJSONObject(s) ?: continue
                val fields = section.optJSONArray("fields") ?: continue
                for (k in 0 until fields.length()) {
                    val field = fields.optJSONObject(k) ?: continue
                    val label = field.optString("title", "")
                    val value = field.optJSONObject("value") ?: continue
                    val totp = value.optString("totp", "")
                    when {
                        // Only the first TOTP is kept. Later ones fall through nowhere and are
                        // dropped, not turned into custom fields.
                        totp.isNotEmpty() -> { if (totpRaw.isEmpty()) totpRaw = totp }
                        value.optString("concealed", "").isNotEmpty() ->
                            custom.add(Triple(label, value.optString("concealed", ""), true))
                        value.optString("string", "").isNotEmpty() ->
                            custom.add(Triple(label, value.optString("string", ""), false))
                        value.optString("email", "").isNotEmpty() ->
                            custom.add(Triple(label, value.optString("email", ""), false))
                        // A URL found in a section fills the entry URL only when the overview gave
                        // none. Otherwise it is dropped.
                        value.optString("url", "").isNotEmpty() &&
                            url.isEmpty() -> url = value.optString("url", "")
                    }
                }
            }
        }

        // An item with none of title, username, password or URL would make an empty entry, so it
        // is reported as skipped instead.
        if (title.isEmpty() && username.isEmpty() && password.isEmpty() && url.isEmpty()) {
            return false
        }

        // With no title, the username serves as the title.
        val entry = target.addEntry(title.ifEmpty { username }, username, password)
        if (url.isNotEmpty()) entry.url = url
        if (notes.isNotEmpty()) entry.notes = notes
        if (totpRaw.isNotEmpty()) {
            entry.setStringField("otp", normalizeTotp(totpRaw, title), true)
        }

        for ((label, value, protect) in custom) {
            // Custom fields without a label are dropped because they have no key to store under.
            if (label.isEmpty()) continue
            val key = uniqueKey(label, entry)
            entry.setStringField(key, value, protect)
        }
        return true
    }

    private fun uniqueKey(label: String, entry: KdbxEntry): String {
        val reserved = setOf("Title", "UserName", "Password", "URL", "Notes", "otp")
        // Labels that match a standard or otp field name get a suffix so a custom field can never
        // overwrite the entry's own title, password, URL, notes or TOTP.
        var key = if (label in reserved) "$label (1Password)" else label
        var n = 2
        // Each collision retries as the bare label plus a counter starting at 2, so a second "PIN"
        // becomes "PIN 2" and a third "PIN 3".
        while (entry.stringField(key).isNotEmpty()) { key = "$label ${n++}" }
        return key
    }

    /** Accepts a full otpauth:// URI or a bare secret and normalizes
     *  to otpauth form. */
    private fun normalizeTotp(value: String, label: String): String {
        val v = value.trim()
        if (v.startsWith("otpauth://", ignoreCase = true)) return v
        // Spaces are removed because exported secrets are often grouped, as in "ABCD EFGH".
        val secret = v.replace(" ", "")
        val encodedLabel = URLEncoder.encode(label.ifEmpty { "TOTP" }, "UTF-8")
            .replace("+", "%20")
        return "otpauth://totp/$encodedLabel?secret=$secret"
    }
}
