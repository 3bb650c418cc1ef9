package com.talvotro.kipass.kdbx

import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * Single entry point that routes imported file bytes to the right importer in this package.
 * This file only SNIFFS the format and delegates. Anything it can't unlock without a password
 * (Password Safe, KeePass 1.x, a passworded Bitwarden export) returns `needsPassword = true`
 * so the UI can prompt.
 */
object VaultImport {

    data class Outcome(
        val format: String,
        val imported: Int,
        val skipped: Int,
        /** True when the file can't be imported without a password that wasn't supplied. */
        val needsPassword: Boolean,
        /** True when a password-protected (.psafe3) file's integrity check failed — wrong master
         *  password OR a corrupted/tampered file. */
        val integrityCheckFailed: Boolean = false,
    )

    /** True when this importer can't usefully decode [data] without a password — i.e. the UI must
     *  collect one and re-import — so the flow isn't reported as a bogus "0 entries imported".
     *  Covers Password Safe / KeePass 1.x (binary, mandatory master password) and the Bitwarden
     *  account-password-encrypted JSON export (needs its own export password). */
    fun needsPassword(data: ByteArray): Boolean {
        /**
         * Binary formats are tested first; their bytes need not decode to text, so the text check
         * below would be meaningless for them.
         */
        if (PwSafe3Import.looksLike(data) || KDB1Import.looksLikeKDB1(data)) return true
        /**
         * A ZIP archive is never a Bitwarden JSON export, so it is not decoded as text at all.
         */
        if (isZip(data)) return false
        return BitwardenEncrypted.isEncrypted(data.decodeToString())
    }

    /**
     * Sniff [data] and import into [into]. [password] is the master / export password when the
     * user supplies it on a re-try; pass null on the first attempt and read
     * [Outcome.needsPassword] to know whether to prompt.
     */
    fun detectAndImport(
        data: ByteArray,
        into: KdbxGroup,
        password: String? = null,
        /** User consent to import CXF passkeys (else they're skipped). */
        includePasskeys: Boolean = false,
    ): Outcome {
        // 1Password .1pux — a ZIP archive.
        if (isZip(data)) {
            val r = OnePuxImport.importArchive(ByteArrayInputStream(data), into)
            return Outcome("1Password", r.imported, r.skipped, false)
        }
        // Password Safe v3 — binary, not text; sniff before the text paths.
        if (PwSafe3Import.looksLike(data)) {
            // Null and empty are treated alike: an empty string never counts as a supplied
            // password.
            if (password.isNullOrEmpty()) return Outcome("Password Safe", 0, 0, needsPassword = true)
            return try {
                val r = PwSafe3Import.importFile(data, password, into)
                Outcome("Password Safe", r.imported, r.skipped, false)
            } catch (e: PwSafe3Import.IntegrityCheckFailed) {
                // Only an integrity failure is reported distinctly; needsPassword stays false so
                // the UI can tell "wrong password or damaged file" from "no password yet".
                Outcome("Password Safe", 0, 0, false, integrityCheckFailed = true)
            }
        }
        // KeePass 1.x — binary, needs the master password.
        if (KDB1Import.looksLikeKDB1(data)) {
            if (password.isNullOrEmpty()) return Outcome("KeePass 1.x", 0, 0, needsPassword = true)
            // Any failure here, including a wrong password, collapses to 0 imported and 0 skipped
            // with no flag set, unlike the Password Safe path.
            val r = try { KDB1Import.importKDB(data, password, null, into) } catch (e: Exception) { null }
            return Outcome("KeePass 1.x", r?.imported ?: 0, r?.skipped ?: 0, false)
        }
        // Undecodable bytes become the empty string, which matches none of the text sniffs and
        // falls through to the CSV path.
        val text = runCatching { data.decodeToString() }.getOrDefault("")
        val trimmed = text.trimStart()

        // 1Password .1pif export.
        if (OnePifImport.looksLike1pif(text)) {
            val r = OnePifImport.importText(text, into)
            return Outcome("1Password", r.imported, r.skipped, false)
        }

        // JSON flavours.
        if (trimmed.startsWith("{")) {
            // Order matters: each specific sniff runs before the generic Bitwarden/Enpass shape
            // check, so a file matching an earlier sniff never reaches jsonFlavor.
            if (CXFImport.looksLikeCxf(text)) {
                val r = CXFImport.importJson(text, into, includePasskeys)
                return Outcome("Credential Exchange", r.imported, r.skipped, false)
            }
            if (ProtonImport.looksLikeProton(text)) {
                val r = ProtonImport.importJson(text, into)
                return Outcome("Proton Pass", r.imported, r.skipped, false)
            }
            if (KeeperImport.looksLikeKeeper(text)) {
                val r = KeeperImport.importJson(text, into)
                return Outcome("Keeper", r.imported, r.skipped, false)
            }
            // The encrypted Bitwarden check must precede jsonFlavor, which would otherwise
            // classify the same file as plain Bitwarden.
            if (BitwardenEncrypted.isEncrypted(text)) {
                if (password.isNullOrEmpty()) return Outcome("Bitwarden", 0, 0, needsPassword = true)
                val r = BitwardenEncrypted.importEncryptedJson(text, password, into)
                return Outcome("Bitwarden", r.imported, r.skipped, false)
            }
            return when (jsonFlavor(text)) {
                JsonFlavor.ENPASS -> {
                    val r = EnpassImport.importJson(text, into)
                    Outcome("Enpass", r.imported, r.skipped, false)
                }
                JsonFlavor.BITWARDEN -> {
                    val r = BitwardenImport.importJson(text, into)
                    Outcome("Bitwarden", r.imported, r.skipped, false)
                }
                JsonFlavor.UNKNOWN -> {
                    // Shape wasn't conclusive: try Bitwarden first, then fall back to Enpass.
                    val bw = BitwardenImport.importJson(text, into)
                    if (bw.imported > 0) Outcome("Bitwarden", bw.imported, bw.skipped, false)
                    else {
                        val r = EnpassImport.importJson(text, into)
                        Outcome("Enpass", r.imported, r.skipped, false)
                    }
                }
            }
        }

        // Keeper vault export can be a JSON array at the top level.
        if (trimmed.startsWith("[") && KeeperImport.looksLikeKeeper(text)) {
            val r = KeeperImport.importJson(text, into)
            return Outcome("Keeper", r.imported, r.skipped, false)
        }

        // XML flavours.
        if (trimmed.startsWith("<")) {
            if (CardXmlImport.looksLike(text)) {
                val r = CardXmlImport.importXml(text, into)
                return Outcome("SafeInCloud / Secrets", r.imported, r.skipped, false)
            }
            // Default XML → KeePass 2.x XML export.
            val r = KeePassXMLImport.importXml(text, into)
            return Outcome("KeePass XML", r.imported, r.skipped, false)
        }

        // Everything left is delimiter-separated. Decide between mSecure CSV and a generic CSV.
        val rows = CSVImport.parse(text)
        if (MSecureImport.looksLike(rows)) {
            val r = MSecureImport.importCsv(rows, into)
            return Outcome("mSecure", r.imported, r.skipped, false)
        }
        // The dialect is named from the first parsed row only; an empty file yields no rows and is
        // reported as "CSV".
        val flavorName = CSVImport.detectDialect(rows.firstOrNull() ?: emptyList()) ?: "CSV"
        val r = CSVImport.importCsv(text, into)
        return Outcome(flavorName, r.imported, r.skipped, false)
    }

    private enum class JsonFlavor { BITWARDEN, ENPASS, UNKNOWN }

    /** Tells Bitwarden and Enpass apart from a content sniff of the JSON. */
    private fun jsonFlavor(text: String): JsonFlavor {
        // A pathological doc must NOT reach the recursive JSONObject parse (crash guard).
        if (!JsonSafety.depthOK(text)) return JsonFlavor.UNKNOWN
        // Text that is not a JSON object gives UNKNOWN, which sends it to the
        // try-Bitwarden-then-Enpass path.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return JsonFlavor.UNKNOWN
        val items = root.optJSONArray("items") ?: return JsonFlavor.UNKNOWN
        // Only the first item is examined; an empty items array gives UNKNOWN.
        val first = items.optJSONObject(0) ?: return JsonFlavor.UNKNOWN
        // An `encrypted` flag next to `items` marks Bitwarden.
        if (root.has("encrypted")) return JsonFlavor.BITWARDEN
        // Enpass items carry `template_type` or a generic `category`.
        if (first.has("template_type") || first.has("category")) return JsonFlavor.ENPASS
        // Bitwarden items carry login/card/identity objects or a numeric `type`.
        if (first.has("login") || first.has("card") || first.has("identity") || first.opt("type") is Int) return JsonFlavor.BITWARDEN
        // Checked after the Bitwarden keys, so an item with login plus title and fields is still
        // Bitwarden.
        if (first.has("title") && first.optJSONArray("fields") != null) return JsonFlavor.ENPASS
        if (first.has("name")) return JsonFlavor.BITWARDEN
        return JsonFlavor.UNKNOWN
    }

    /**
     * Matches only the two-byte "PK" prefix, so any file starting with those two characters is
     * routed to the 1Password archive importer.
     */
    private fun isZip(data: ByteArray): Boolean =
        data.size >= 2 && data[0] == 'P'.code.toByte() && data[1] == 'K'.code.toByte()
}
