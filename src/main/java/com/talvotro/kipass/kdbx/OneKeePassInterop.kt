/*
 * Works out which custom fields of one KDBX entry hold a typed value rather than plain text, as a
 * map from field name to CustomFieldType. fieldTypeMap reads the entry's custom data through a
 * lookup function. A UUID under the first key selects a built-in type from a fixed table.
 * Otherwise a Base64, gzip and MessagePack definition under the second key is parsed, merged onto
 * a built-in or meta-registry type with the same UUID, and flattened by fieldTypes. Every shape
 * check in this code answers with an empty map, and the only shared state is the immutable
 * built-in table.
 */
package com.talvotro.kipass.kdbx

import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.zip.GZIPInputStream

/**
 * Reads OneKeePass's custom-field type metadata so typed fields can be recognised.
 *
 * Field types are stored in the database as String custom data:
 *
 *  - entry custom data `OKP_K3` = Base64(16-byte UUID) identifying a standard type.
 *  - entry custom data `OKP_K4` = Base64(gzip(MessagePack)) envelope `[0, <entry-type definition>]`.
 *  - meta custom data `OKP_K5` = Base64(gzip(MessagePack)) envelope `[1, map<16-byte uuid, definition>]`
 *    holding the custom types of the database; an `OKP_K4` definition is merged onto the matching
 *    standard or custom type.
 *
 * A definition is `[uuid_bytes(bin), ?, ?, ?, sections(array)]`, each section `[name(str), fields(array)]`
 * and each field `[fieldName(str), ?, ?, dataType(int)]`.
 *
 * Data type codes: String=0, Bool=1, Number=2, Date=3, Month=4, Year=5, MonthYear=6, OTP=7.
 */
object OneKeePassInterop {
    /**
     * When this key is present it alone decides the result, so ENTRY_TYPE_DATA_KEY is never read
     * for that entry, even if this value is malformed.
     */
    private const val ENTRY_TYPE_KEY = "OKP_K3"
    private const val ENTRY_TYPE_DATA_KEY = "OKP_K4"
    /**
     * Unlike the two entry keys this one is public, so code outside this object can name it.
     */
    const val ENTRY_TYPE_MAP_DATA_KEY = "OKP_K5"

    /**
     * The default dataType 0 is plain String, which fieldTypes skips, so fields declared without a
     * code never reach the result.
     */
    private data class FieldDef(val name: String, val dataType: Int = 0)
    private data class Section(val name: String, val fields: List<FieldDef>)
    /**
     * uuidHex is the 32-character lowercase form produced by toHex, and it is the key used for
     * lookups in both the built-in table and the meta registry.
     */
    private data class EntryTypeInfo(val uuidHex: String, val sections: List<Section>) {
        /** Section-wise union: fields of a section with the same name are appended to the base
         * section's fields, sections missing from the base are added at the end. */
        fun merging(diff: EntryTypeInfo): EntryTypeInfo {
            // Works on a copy, so entries of the shared built-in table are never changed by a
            // merge.
            val merged = sections.toMutableList()
            diff.sections.forEach { diffSection ->
                val i = merged.indexOfFirst { it.name == diffSection.name }
                if (i >= 0) {
                    // Fields are concatenated without removing repeats. For a base Login Details
                    // [URL, UserName] and a diff Login Details [otp(7)], the result is [URL,
                    // UserName, otp].
                    merged[i] = Section(merged[i].name, merged[i].fields + diffSection.fields)
                } else {
                    merged.add(diffSection)
                }
            }
            // The base's uuidHex is kept; the diff's own UUID is only used to find the base.
            return EntryTypeInfo(uuidHex, merged)
        }

        /** fieldName -> semantic text type for {Bool, Number, Date, Month, Year, MonthYear, OTP}
         * data types only. Plain `String` (0) fields and unknown codes are not recorded here. */
        fun fieldTypes(): Map<String, CustomFieldType> = buildMap {
            // One map spans all sections, so a name repeated in several sections keeps the last
            // typed definition. A later String (0) repeat does not remove an earlier typed one,
            // because code 0 puts nothing.
            sections.forEach { section ->
                section.fields.forEach { f ->
                    when (f.dataType) {
                        1 -> put(f.name, CustomFieldType.BOOLEAN)
                        2 -> put(f.name, CustomFieldType.NUMBER)
                        3 -> put(f.name, CustomFieldType.DATE)
                        4 -> put(f.name, CustomFieldType.MONTH)
                        5 -> put(f.name, CustomFieldType.YEAR)
                        6 -> put(f.name, CustomFieldType.MONTHYEAR)
                        7 -> put(f.name, CustomFieldType.OTP)
                    }
                }
            }
        }
    }

    // Map keys are lowercase hex, matching toHex().
    private val loginFields = listOf(
        FieldDef("UserName"), FieldDef("Password"), FieldDef("otp", 7),
        FieldDef("URL"), FieldDef("Additional URLs"),
    )
    // Built-in OneKeePass entry types keyed by their UUID hex.
    private val standardTypesFullByUUIDHex: Map<String, EntryTypeInfo> = mapOf(
        "0a14d76d8c384c629ad7390dc020a2af" to EntryTypeInfo("0a14d76d8c384c629ad7390dc020a2af", listOf(
            Section("Login Details", listOf(
                FieldDef("URL"), FieldDef("UserName"), FieldDef("Password"),
                FieldDef("Allow Untrusted Cert", 1),
            )),
        )),
        "0ba6d80b8b8d4ccdb0dc840337951cb0" to EntryTypeInfo("0ba6d80b8b8d4ccdb0dc840337951cb0", listOf(
            Section("Passport Details", listOf(
                FieldDef("First Name"), FieldDef("Middle Name"), FieldDef("Last Name"),
                FieldDef("Passport Number"), FieldDef("Nationality"),
                FieldDef("Date of Birth", 3), FieldDef("Place of Birth"), FieldDef("Sex"),
            )),
            Section("Issuance", listOf(
                FieldDef("Issuing Country"), FieldDef("Issuing Authority"),
                FieldDef("Issue Date", 3), FieldDef("Expiration Date", 3),
            )),
            Section("Travel", listOf(
                FieldDef("Visa Number"), FieldDef("Known Traveler Number"), FieldDef("Redress Number"),
            )),
            Section("Emergency Contact", listOf(
                FieldDef("Name"), FieldDef("Phone"),
            )),
        )),
        "389368a973a942568247321a2e60b2c7" to EntryTypeInfo("389368a973a942568247321a2e60b2c7", listOf(
            Section("Login Details", listOf(
                FieldDef("UserName"), FieldDef("Password"), FieldDef("URL"), FieldDef("IfDevice"),
            )),
        )),
        "6421a61adb18413abdfb715a5418216a" to EntryTypeInfo("6421a61adb18413abdfb715a5418216a", listOf(
            Section("SSH Key", listOf(
                FieldDef("UserName"), FieldDef("Private Key"), FieldDef("Password"), FieldDef("Public Key"),
            )),
            Section("SSH Agent", listOf(
                FieldDef("Add to SSH Agent", 1), FieldDef("Require Confirmation", 1),
                FieldDef("Agent Lifetime"),
            )),
        )),
        "713850b6945745caa8610402db2ca98f" to EntryTypeInfo("713850b6945745caa8610402db2ca98f", listOf(
            Section("Login Details", loginFields),
            Section("Account Details", listOf(
                FieldDef("Account holder"), FieldDef("Account type"),
                FieldDef("Account number"), FieldDef("Bank Code/Routing number"), FieldDef("SWIFT"),
            )),
            Section("Bank Address", listOf(
                FieldDef("Address Line1"), FieldDef("Address Line2"), FieldDef("City"),
                FieldDef("State"), FieldDef("Zip Code"), FieldDef("Country"), FieldDef("Phone Number"),
            )),
        )),
        "90ac9d767ea74176b5d0fabf8a9a0058" to EntryTypeInfo("90ac9d767ea74176b5d0fabf8a9a0058", listOf(
            Section("License Details", listOf(
                FieldDef("First Name"), FieldDef("Middle Name"), FieldDef("Last Name"),
                FieldDef("License Number"), FieldDef("Class"),
                FieldDef("State / Province / Region"), FieldDef("Country"),
            )),
            Section("Dates", listOf(
                FieldDef("Issue Date", 3), FieldDef("Expiration Date", 3), FieldDef("Date of Birth", 3),
            )),
            Section("Restrictions", listOf(
                FieldDef("Restrictions"), FieldDef("Endorsements"),
            )),
        )),
        "9e644c27d00b4aca83555078c5a4fb44" to EntryTypeInfo("9e644c27d00b4aca83555078c5a4fb44", listOf(
            Section("Login Details", listOf(
                FieldDef("Base Station Name or SSID"), FieldDef("Password"),
            )),
        )),
        "c5a57a414cca4a46bac178a8803f4da0" to EntryTypeInfo("c5a57a414cca4a46bac178a8803f4da0", listOf(
            Section("Login Details", listOf(
                FieldDef("Host"), FieldDef("Port", 2), FieldDef("UserName"),
                FieldDef("Password"), FieldDef("Start Dir"),
            )),
        )),
        "c83aa78a3a8c45fcb0e108002d166544" to EntryTypeInfo("c83aa78a3a8c45fcb0e108002d166544", listOf(
            Section("Login Details", listOf(
                FieldDef("UserName"), FieldDef("Password"), FieldDef("otp", 7),
                FieldDef("URL"), FieldDef("Additional URLs"),
            )),
            Section("Card Details", listOf(
                FieldDef("Cardholder Name"), FieldDef("Brand"), FieldDef("Number"),
                FieldDef("Expiration Month", 4), FieldDef("Expiration Year", 5),
                FieldDef("CVC"), FieldDef("PIN"),
            )),
            Section("Billing Address", listOf(
                FieldDef("Address Line1"), FieldDef("Address Line2"), FieldDef("City"),
                FieldDef("State"), FieldDef("Zip Code"), FieldDef("Country"),
            )),
            Section("Additional Details", listOf(
                FieldDef("Issuing Bank"), FieldDef("Credit limit"),
                FieldDef("Contact Number"), FieldDef("Contact email"),
            )),
        )),
        "e5aff423104440fe9565c0e8dde626c2" to EntryTypeInfo("e5aff423104440fe9565c0e8dde626c2", listOf(
            Section("Identity", listOf(
                FieldDef("First Name"), FieldDef("Middle Name"), FieldDef("Last Name"),
                FieldDef("Date of Birth", 3), FieldDef("Gender"), FieldDef("Nationality"),
            )),
            Section("Contact", listOf(
                FieldDef("Email"), FieldDef("Phone Number"), FieldDef("Alternate Phone"),
            )),
            Section("Address", listOf(
                FieldDef("Address Line1"), FieldDef("Address Line2"), FieldDef("City"),
                FieldDef("State / Province / Region"), FieldDef("Postal Code"), FieldDef("Country"),
            )),
            Section("Sensitive Details", listOf(
                FieldDef("National ID"), FieldDef("Tax ID"),
            )),
        )),
        "ffef5f517efc43739eb5382d5b501768" to EntryTypeInfo("ffef5f517efc43739eb5382d5b501768", listOf(
            Section("Login Details", listOf(
                FieldDef("UserName"), FieldDef("Password"), FieldDef("otp", 7),
                FieldDef("URL"), FieldDef("Additional URLs"),
            )),
        )),
    )

    /**
     * The two lookups return the raw String custom data for a key, or null when it is absent.
     * metaCustomData is called only on the definition path, and only when no built-in type has the
     * definition's UUID.
     */
    fun fieldTypeMap(
        entryCustomData: (String) -> String?,
        metaCustomData: (String) -> String?,
    ): Map<String, CustomFieldType> {
        entryCustomData(ENTRY_TYPE_KEY)?.let { base64 ->
            val bytes = runCatching { Base64.getDecoder().decode(base64) }.getOrNull()
                ?: return emptyMap()
            // Only a 16-byte UUID is accepted. An unknown UUID also gives an empty map through
            // orEmpty.
            if (bytes.size != 16) return emptyMap()
            return standardTypesFullByUUIDHex[bytes.toHex()]
                ?.fieldTypes().orEmpty()
        }
        // Reached only when ENTRY_TYPE_KEY is absent; without either key the entry has no typed
        // fields.
        val base64 = entryCustomData(ENTRY_TYPE_DATA_KEY) ?: return emptyMap()
        // The envelope must be a two-element array: a version tag followed by the definition.
        val v0 = decodeVersioned(base64) as? MsgPackValue.ArrayVal ?: return emptyMap()
        if (v0.value.size != 2) return emptyMap()
        // The tag is held as a Long, hence the comparison with 0L below.
        val v0Tag = v0.value[0] as? MsgPackValue.IntVal ?: return emptyMap()
        if (v0Tag.value != 0L) return emptyMap() // only version 0 is read
        // The entry's definition is merged onto the standard type, or else the custom type from
        // the meta map, with the same UUID; without a match it is used on its own.
        val diff = parseEntryType(v0.value[1]) ?: return emptyMap()
        // The built-in table takes priority. The meta map is decoded again on every call that gets
        // this far, with no caching.
        val base = standardTypesFullByUUIDHex[diff.uuidHex]
            ?: customTypeRegistry(metaCustomData)[diff.uuidHex]
        // For example, a diff with a built-in UUID that adds section "Extra" holding a field with
        // code 3 yields the built-in typed fields plus that field as DATE.
        return (base?.merging(diff) ?: diff).fieldTypes()
    }

    /**
     * Returns null when the outer shape is wrong, but drops malformed sections and fields one by
     * one. a[1] to a[3] are never inspected.
     */
    private fun parseEntryType(v: MsgPackValue): EntryTypeInfo? {
        val a = (v as? MsgPackValue.ArrayVal)?.value ?: return null
        // Exactly five elements are required, so a longer or shorter definition is rejected as a
        // whole.
        if (a.size != 5) return null
        val uuidBytes = (a[0] as? MsgPackValue.BinVal)?.value ?: return null
        // The UUID must be 16 bytes, matching the length checked for the entry key and for the
        // registry keys.
        if (uuidBytes.size != 16) return null
        // Only the uuid (a[0]) and the sections (a[4]) are read.
        val sections = (a[4] as? MsgPackValue.ArrayVal)?.value?.mapNotNull { secVal ->
            val sa = (secVal as? MsgPackValue.ArrayVal)?.value ?: return@mapNotNull null
            // A section that is not a [name, fields] pair is skipped, and the other sections are
            // kept.
            if (sa.size != 2) return@mapNotNull null
            val secName = (sa[0] as? MsgPackValue.StringVal)?.value ?: return@mapNotNull null
            val fieldsArr = (sa[1] as? MsgPackValue.ArrayVal)?.value ?: return@mapNotNull null
            val fields = fieldsArr.mapNotNull { fVal ->
                val fa = (fVal as? MsgPackValue.ArrayVal)?.value ?: return@mapNotNull null
                // A field needs exactly four elements. Only its name and its data-type integer are
                // read.
                if (fa.size != 4) return@mapNotNull null
                val fname = (fa[0] as? MsgPackValue.StringVal)?.value ?: return@mapNotNull null
                // IntVal holds a Long, which is narrowed to the Int kept by FieldDef.
                val dtype = (fa[3] as? MsgPackValue.IntVal)?.value ?: return@mapNotNull null
                FieldDef(fname, dtype.toInt())
            }
            // A section whose fields were all dropped is still kept with an empty list. In a merge
            // it still adds a section of that name.
            Section(secName, fields)
        } ?: return null
        // If a[4] is not an array, the whole definition is null. An empty array gives a type with
        // no sections.
        return EntryTypeInfo(uuidBytes.toHex(), sections)
    }

    /** The meta map as a uuid->type registry, or empty on any structure mismatch of the envelope. */
    private fun customTypeRegistry(metaCustomData: (String) -> String?): Map<String, EntryTypeInfo> {
        // Without this key the registry is empty, so an entry definition whose UUID has no
        // built-in match is used on its own.
        val base64 = metaCustomData(ENTRY_TYPE_MAP_DATA_KEY) ?: return emptyMap()
        val versioned = decodeVersioned(base64) as? MsgPackValue.ArrayVal ?: return emptyMap()
        if (versioned.value.size != 2) return emptyMap()
        val tag = versioned.value[0] as? MsgPackValue.IntVal ?: return emptyMap()
        // The meta envelope uses tag 1, while an entry definition uses tag 0. Any other tag
        // empties the whole registry.
        if (tag.value != 1L) return emptyMap()
        val entries = (versioned.value[1] as? MsgPackValue.MapVal)?.value ?: return emptyMap()
        // Keyed by the same lowercase hex as uuidHex, so lookups in fieldTypeMap line up with the
        // built-in table's keys.
        val registry = HashMap<String, EntryTypeInfo>()
        entries.forEach { (k, v) ->
            val uuidBytes = (k as? MsgPackValue.BinVal)?.value ?: return@forEach
            // A key that is not 16 bytes of binary data is skipped without dropping the other
            // types.
            if (uuidBytes.size != 16) return@forEach
            // A malformed definition skips only that type.
            registry[uuidBytes.toHex()] = parseEntryType(v) ?: return@forEach
        }
        // May be partial: only the types whose key and definition both passed the checks are
        // present.
        return registry
    }

    /**
     * Unwinds the three storage layers in order: Base64, then gzip, then MessagePack. A failure in
     * either of the first two gives null.
     */
    private fun decodeVersioned(base64: String): MsgPackValue? {
        // The basic Base64 decoder throws on characters outside the standard alphabet, such as
        // line breaks. runCatching turns that into null.
        val compressed = runCatching { Base64.getDecoder().decode(base64) }.getOrNull() ?: return null
        val packed = runCatching {
            // The whole decompressed payload is read into memory. use closes the stream even when
            // reading throws, and a corrupt gzip stream ends in null.
            GZIPInputStream(ByteArrayInputStream(compressed)).use { it.readBytes() }
        }.getOrNull() ?: return null
        // Whatever value is decoded is returned unchecked; callers test its shape themselves.
        return MsgPackReader(packed).decode()
    }

    // Lowercase hex, two digits per byte.
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
