package com.talvotro.kipass.kdbx

import java.net.URLEncoder
import java.util.Locale

/**
 * Import a generic CSV export (any password manager) into a group's entries.
 * Handles quoted fields with embedded commas/newlines and "" escapes; maps
 * common column names of several password managers.
 */
object CSVImport {
	data class Result(val imported: Int, val skipped: Int)

	fun importCsv(text: String, into: KdbxGroup): Result {
		val rows = parse(text)
		/**
		 * A header-only or empty input imports nothing; skipped counts data rows only, so it is
		 * never negative.
		 */
		if (rows.size <= 1) return Result(0, maxOf(rows.size - 1, 0))
		val header = rows[0]
		val map = mapHeaders(header)
		/**
		 * Without a title, username or password column the file is not treated as credentials and
		 * every data row is skipped.
		 */
		if (map["password"] == null && map["username"] == null && map["title"] == null) {
			return Result(0, rows.size - 1)
		}
		fun v(row: List<String>, key: String): String {
			val i = map[key] ?: return ""
			// Short rows yield empty strings for missing columns instead of failing.
			return if (i < row.size) unescapeFormulaGuard(row[i]) else ""
		}
		var imported = 0
		var skipped = 0
		val folders = HashMap<String, KdbxGroup>()
		for (row in rows.drop(1)) {
			val title = v(row, "title")
			val user = v(row, "username")
			val pw = v(row, "password")
			var url = v(row, "url")
			// A literal "http://sn" URL is treated as no URL.
			if (url.equals("http://sn", ignoreCase = true)) url = ""
			val notes = v(row, "notes")
			val totp = v(row, "totp")
			val tags = v(row, "tags")
			// Extended fields.
			val cardNumber = v(row, "card_number")
			val cardCvv = v(row, "card_cvv")
			val cardExpiry = v(row, "card_expiry")
			val username2 = v(row, "username2")
			val username3 = v(row, "username3")
			val hasCard = cardNumber.isNotEmpty() || cardCvv.isNotEmpty() || cardExpiry.isNotEmpty()
			// Rows with no title, username, password, URL or card data are counted as skipped, not
			// imported.
			if (title.isEmpty() && user.isEmpty() && pw.isEmpty() && url.isEmpty() && !hasCard) {
				skipped++
				continue
			}
			val folder = v(row, "folder").trim()
			// Groups are created once per distinct trimmed folder name and reused for later rows
			// of the same folder.
			val target = if (folder.isEmpty()) into else folders.getOrPut(folder) { into.addGroup(folder) }
			// The display label falls back from title to username to URL, then to a dash.
			val label = if (title.isNotEmpty()) title else if (user.isNotEmpty()) user else if (url.isNotEmpty()) url else "—"
			val newEntry = target.addEntry(label, user, pw)
			if (url.isNotEmpty()) newEntry.url = url
			if (notes.isNotEmpty()) newEntry.notes = notes
			if (tags.isNotEmpty()) newEntry.tags = tags
			if (totp.isNotEmpty()) newEntry.setStringField("otp", normalizeTotp(totp, label), protect = true)
			if (username2.isNotEmpty()) newEntry.setStringField("Username 2", username2, protect = false)
			if (username3.isNotEmpty()) newEntry.setStringField("Username 3", username3, protect = false)
			if (cardNumber.isNotEmpty()) newEntry.setStringField("Card Number", cardNumber, protect = true)
			if (cardCvv.isNotEmpty()) newEntry.setStringField("CVV", cardCvv, protect = true)
			if (cardExpiry.isNotEmpty()) newEntry.setStringField("Expiration", cardExpiry, protect = false)
			imported++
		}
		return Result(imported, skipped)
	}

	/**
	 * Name of the manager whose export [header] matches, or null.
	 */
	fun detectDialect(header: List<String>): String? {
		val h = header.map { it.lowercase().trim() }.toSet()
		fun has(vararg keys: String) = keys.all(h::contains)
		return when {
			h.contains("httprealm") || h.contains("formactionorigin") -> "Firefox"
			// Checks run in order, so a header matching several managers reports the first match.
			h.contains("otpsecret") || has("username2", "url") -> "Dashlane"
			h.contains("grouping") && h.contains("extra") -> "LastPass"
			h.contains("cardnumber") || (h.contains("folder") && (h.contains("cvc") || h.contains("cvv"))) -> "NordPass"
			has("account", "login name", "web site") -> "KeePass 2"
			h.contains("archived") && h.contains("title") -> "1Password"
			// Compares the exact untrimmed column order, unlike the set checks above.
			header.map { it.lowercase() } == listOf("name", "url", "username", "password", "note") -> "Chrome / Google"
			has("title", "url", "username", "password") && (h.contains("otpauth") || h.contains("notes")) -> "Apple Passwords"
			else -> null
		}
	}

	private fun mapHeaders(header: List<String>): Map<String, Int> {
		val map = HashMap<String, Int>()
		header.forEachIndexed { i, raw ->
			val n = raw.lowercase().trim()
			val field = when (n) {
				"name", "title", "item", "entry", "account", "login name" -> "title"
				"url", "website", "web site", "hostname", "uri", "link", "web address", "login_uri", "sign-in url" -> "url"
				"username", "user name", "user", "email", "e-mail", "email address", "login_username", "login", "e-mail address" -> "username"
				"password", "login_password", "pass", "passwd" -> "password"
				"notes", "note", "comment", "comments", "description", "extra" -> "notes"
				"folder", "group", "grouping", "category", "collection", "vault" -> "folder"
				"totp", "otp", "otp secret", "otpauth", "totp secret", "otpauth url", "verification code", "one-time password", "onetimepassword", "otpsecret", "login_totp" -> "totp"
				"tags", "tag", "labels" -> "tags"
				"cvc", "cvv", "cvv2", "security code", "card verification value" -> "card_cvv"
				"exp date", "expiry", "expiration", "expiry date", "expiration date", "expirydate" -> "card_expiry"
				"username2" -> "username2"
				"username3" -> "username3"
				"card number", "cardnumber", "card_number" -> "card_number"
				else -> null
			}
			// Only the first column mapping to a field is kept, so with both "name" and "title"
			// present the earlier one wins.
			if (field != null && !map.containsKey(field)) map[field] = i
		}
		return map
	}

	// Strip a leading apostrophe that guards a spreadsheet formula: the field
	// must have 2+ chars and its second char must be =, +, -, @, TAB or CR.
	private fun unescapeFormulaGuard(raw: String): String =
		if (raw.length >= 2 && raw[0] == '\'' && raw[1] in "=+-@\t\r") raw.substring(1) else raw

	private fun normalizeTotp(value: String, label: String): String {
		val v = value.trim()
		// Values already in otpauth form pass through unchanged apart from trimming.
		if (v.lowercase().startsWith("otpauth://")) return v
		// A bare secret becomes a TOTP URI with the URL-encoded label; spaces are removed, e.g.
		// "ab cd" gives secret=abcd.
		return "otpauth://totp/${URLEncoder.encode(label, "UTF-8")}?secret=${v.replace(" ", "")}"
	}

	/** RFC-4180-ish parser: handles quoted fields, "" escapes, embedded commas/newlines. */
	fun parse(text: String): List<List<String>> {
		val rows = ArrayList<List<String>>()
		var row = ArrayList<String>()
		var field = StringBuilder()
		var inQuotes = false
		var i = 0
		while (i < text.length) {
			val c = text[i]
			when {
				inQuotes -> when {
					// Inside quotes a doubled quote appends one literal quote and consumes both
					// characters; a single quote ends the quoted section.
					c == '"' -> if (i + 1 < text.length && text[i + 1] == '"') { field.append('"'); i++ } else inQuotes = false
					else -> field.append(c)
				}
				c == '"' -> inQuotes = true
				c == ',' -> { row.add(field.toString()); field = StringBuilder() }
				c == '\n' -> { row.add(field.toString()); rows.add(row); row = ArrayList(); field = StringBuilder() }
				// Carriage returns outside quotes are dropped, so CRLF line endings split rows
				// like bare LF.
				c == '\r' -> { /* skip */ }
				else -> field.append(c)
			}
			i++
		}
		// Flushes a last row that has no trailing newline; a trailing newline leaves nothing to
		// flush, so no empty row is added.
		if (field.isNotEmpty() || row.isNotEmpty()) { row.add(field.toString()); rows.add(row) }
		return rows
	}
}
