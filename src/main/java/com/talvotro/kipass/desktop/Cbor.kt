/*
 * Encodes Kotlin values into CBOR bytes and decodes CBOR bytes back into Kotlin values. Encoding
 * recurses through enc, which writes each item's head via head and then its payload into one
 * shared output stream. Decoding runs a Dec cursor whose position advances past each item, so
 * decodeAt can hand back the next offset for reading items that follow one another. Decoded maps
 * are LinkedHashMaps, so key order is kept. Unsupported types fail the encode with Fido2Exception,
 * and short input fails the decode with IllegalArgumentException.
 */
package com.talvotro.kipass.desktop

import java.io.ByteArrayOutputStream

/** Mini-codec CBOR (RFC 8949) compact, limité au strict nécessaire pour le FIDO2. */
object Cbor {

    /** Encode une valeur (Map, List, String, Long/Int, ByteArray, Boolean). */
    fun encode(v: Any?): ByteArray {
        val o = ByteArrayOutputStream()
        enc(v, o)
        return o.toByteArray()
    }

    private fun enc(v: Any?, o: ByteArrayOutputStream) {
        when (v) {
            is Long -> if (v >= 0L) head(v, 0, o) else head(-1 - v, 1, o)
            is Int -> enc(v.toLong(), o)
            is ByteArray -> { head(v.size.toLong(), 2, o); o.write(v) }
            is String -> {
                val b = v.toByteArray(Charsets.UTF_8)
                head(b.size.toLong(), 3, o); o.write(b)
            }
            is List<*> -> { head(v.size.toLong(), 4, o); v.forEach { enc(it, o) } }
            // Clés du CBOR rendues dans l'ordre d'itération de la map
            is Map<*, *> -> {
                head(v.size.toLong(), 5, o)
                v.entries.forEach { enc(it.key, o); enc(it.value, o) }
            }
            is Boolean -> o.write(if (v) 0xf5 else 0xf4)
            null -> throw Fido2Exception("CBOR encode: type inattendu")
            else -> throw Fido2Exception("CBOR encode: type inattendu")
        }
    }

    /**
     * Puts the major type in the top 3 bits. A small argument goes in the low 5 bits, and a larger
     * one follows as big-endian bytes: 300 with major type 0 becomes 0x19 0x01 0x2C.
     */
    private fun head(v: Long, mt: Int, o: ByteArrayOutputStream) {
        val m = mt shl 5
        when {
            v < 24 -> o.write(m or v.toInt())
            v < 256 -> { o.write(m or 0x18); o.write(v.toInt()) }
            v < 0x10000L -> { o.write(m or 0x19); o.write((v shr 8).toInt() and 0xFF); o.write(v.toInt() and 0xFF) }
            v < 0x100000000L -> { o.write(m or 0x1a); for (s in 24 downTo 0 step 8) o.write(((v shr s) and 0xFF).toInt()) }
            else -> { o.write(m or 0x1b); for (s in 56 downTo 0 step 8) o.write(((v shr s) and 0xFF).toInt()) }
        }
    }

    /** Décode une valeur CBOR complète. */
    fun decode(data: ByteArray): Any? = decodeAt(data, 0).first

    /** Décode le prochain item à partir de [offset] ; retourne la valeur et l'offset suivant. */
    fun decodeAt(data: ByteArray, offset: Int): Pair<Any?, Int> {
        val d = Dec(data, offset)
        val v = d.value()
        return v to d.position
    }

    private class Dec(val data: ByteArray, var position: Int) {
        /**
         * Fails unless n more bytes remain after position.
         */
        private fun need(n: Int) {
            // Bornes raisonnées en Int (un `needed` négatif/corrompu ne doit pas contourner le contrôle).
            if (n < 0 || n > data.size - position) throw IllegalArgumentException("truncated CBOR")
        }

        fun readUnsigned(ai: Int): Long = when {
            ai < 24 -> ai.toLong()
            ai == 24 -> { need(1); val n = data[position].toLong() and 0xFF; position += 1; n }
            ai == 25 -> { need(2); val n = ((data[position].toLong() and 0xFF) shl 8) or (data[position + 1].toLong() and 0xFF); position += 2; n }
            // Reads big-endian and advances position inside the loop, one byte per step.
            ai == 26 -> { need(4); var n = 0L; repeat(4) { n = (n shl 8) or (data[position++].toLong() and 0xFF) }; n }
            // An 8-byte argument at or above 2^63 wraps to a negative Long.
            ai == 27 -> { need(8); var n = 0L; repeat(8) { n = (n shl 8) or (data[position++].toLong() and 0xFF) }; n }
            else -> throw IllegalArgumentException("bad CBOR")
        }

        private fun len(ai: Int): Int {
            val l = readUnsigned(ai)
            // Rejects a wrapped negative length and any length larger than the bytes left. This
            // also keeps toInt within range and bounds the list and map sizes allocated below.
            if (l < 0 || l > (data.size - position).toLong()) throw IllegalArgumentException("truncated CBOR")
            return l.toInt()
        }

        fun value(): Any? {
            // Splits the initial byte into the major type (top 3 bits) and additional info (low 5
            // bits).
            need(1); val ib = data[position].toInt() and 0xFF; position += 1
            val mt = ib shr 5; val ai = ib and 0x1f
            return when (mt) {
                0 -> readUnsigned(ai)
                // Argument n decodes as -1 - n, so 0x20 gives -1.
                1 -> -1 - readUnsigned(ai)
                2 -> { val l = len(ai); data.copyOfRange(position, position + l).also { position += l } }
                3 -> { val l = len(ai); String(data, position, l, Charsets.UTF_8).also { position += l } }
                4 -> { val l = len(ai); List(l) { value() } }
                // A key that repeats keeps the last value read for it.
                5 -> { val l = len(ai); LinkedHashMap<Any?, Any?>().also { m -> repeat(l) { val k = value(); m[k] = value() } } }
                // 20 and 21 give false and true. Other simple values and floats still consume
                // their argument bytes, so that position stays aligned, and yield null.
                7 -> when (ai) { 20 -> false; 21 -> true; else -> { readUnsigned(ai); null } }
                else -> null
            }
        }
    }
}
