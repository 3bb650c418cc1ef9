package com.talvotro.kipass.kdbx

import java.io.ByteArrayOutputStream

/**
 * KDBX4 Variant Dictionary (the KDF-params and inner-header-fields blob).
 *
 * Wire format:
 *   uint16  version (high byte = major; must be 0x01xx)
 *   repeat:
 *     uint8   type (0x00 = end of dict)
 *     uint32  keyLen; utf8 key
 *     uint32  valLen; bytes
 *
 * Type tags we understand (per KeePass reference implementation):
 *   0x08  Bool      (single byte)
 *   0x0C  Int32     signed LE
 *   0x0D  Int64     signed LE
 *   0x04  UInt32    LE
 *   0x05  UInt64    LE
 *   0x18  String    UTF-8, no NUL
 *   0x42  ByteArray
 */
class VariantDictionary(private val map: MutableMap<String, Any> = mutableMapOf()) {

    // Original integer type tag of each parsed integer entry, reused when serializing.
    private val intTypes = mutableMapOf<String, Int>()

    fun bytes(key: String): ByteArray? = map[key] as? ByteArray
    fun string(key: String): String? = map[key] as? String
    /**
     * Int32, Int64, UInt32 and UInt64 all parse to Long, so these two accessors return the same
     * value for any integer type.
     */
    fun uint32(key: String): Long? = map[key] as? Long
    fun uint64(key: String): Long? = map[key] as? Long

    fun set(key: String, value: Any) { map[key] = value }
    fun remove(key: String) { map.remove(key) }
    val isEmpty: Boolean get() = map.isEmpty()

    fun serialize(): ByteArray {
        val out = ByteArrayOutputStream()
        // Version 0x0100, written little-endian as bytes 00 01.
        out.write(byteArrayOf(0x00, 0x01))
        for ((k, v) in map) {
            val (typeTag, valueBytes) = when (v) {
                is ByteArray -> 0x42 to v
                is String -> 0x18 to v.toByteArray(Charsets.UTF_8)
                is Long -> when (val t = intTypes[k]) {
                    0x04, 0x0C -> t to LE.u32(v)
                    0x0D -> 0x0D to LE.u64(v)
                    else -> 0x05 to LE.u64(v)
                }
                is Boolean -> 0x08 to byteArrayOf(if (v) 0x01 else 0x00)
                else -> continue
            }
            out.write(typeTag)
            val keyBytes = k.toByteArray(Charsets.UTF_8)
            out.write(LE.u32(keyBytes.size.toLong()))
            out.write(keyBytes)
            out.write(LE.u32(valueBytes.size.toLong()))
            out.write(valueBytes)
        }
        // A lone zero type byte ends the dictionary; no key or length follows it.
        out.write(0x00)
        return out.toByteArray()
    }

    companion object {
        fun parse(data: ByteArray): VariantDictionary {
            val r = ByteReader(data)
            // Reading the version still advances two bytes, so entries begin at offset 2.
            r.readU16() // version, ignored
            val dict = VariantDictionary()
            while (true) {
                val type = r.readU8().toInt()
                if (type == 0x00) break
                val keyLen = r.readU32().toInt()
                val keyBytes = r.readBytes(keyLen)
                val key = String(keyBytes, Charsets.UTF_8)
                val valLen = r.readU32().toInt()
                val valBytes = r.readBytes(valLen)
                val value: Any = when (type) {
                    // A Bool is true when its first byte is non-zero; an empty value reads as
                    // false.
                    0x08 -> valBytes.isNotEmpty() && valBytes[0] != 0.toByte()
                    // Bytes are zero-extended, so a 4-byte Int32 of -1 (FF FF FF FF) becomes
                    // 4294967295, not -1.
                    0x0C, 0x0D -> leLong(valBytes) // signed, but treat as Long
                    0x04, 0x05 -> leLong(valBytes)
                    0x18 -> String(valBytes, Charsets.UTF_8)
                    0x42 -> valBytes
                    else -> valBytes
                }
                // A repeated key overwrites the earlier value.
                dict.map[key] = value
                if (value is Long) dict.intTypes[key] = type
            }
            return dict
        }

        private fun leLong(b: ByteArray): Long {
            var v = 0L
            // Byte i is shifted by 8*i: bytes 01 02 give 0x0201 = 513. Past eight bytes the shift
            // count wraps mod 64, so extra bytes get OR-ed into the low bits.
            for (i in b.indices) v = v or ((b[i].toLong() and 0xFFL) shl (8 * i))
            return v
        }
    }
}
