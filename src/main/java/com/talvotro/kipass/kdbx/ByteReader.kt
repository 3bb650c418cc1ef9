package com.talvotro.kipass.kdbx

/**
 * Little-endian binary reader that operates on a [ByteArray] window.
 *
 * All read operations throw [KdbxException] when fewer bytes remain than
 * requested, so callers can propagate errors without silent data corruption.
 */
class ByteReader(private var data: ByteArray) {

	var offset: Int = 0
		private set

	val remaining: Int get() = data.size - offset

	/**
	 * Drop the window's bytes and reset the offset once parsing is done.
	 */
	fun clear() {
		data = ByteArray(0)
		offset = 0
	}

	fun skip(count: Int) {
		if (count < 0 || count > remaining) {
			throw KdbxException("truncated skip ($count at $offset, $remaining left)")
		}
		offset += count
	}

	/**
	 * Seeking to exactly data.size is allowed and leaves remaining at zero.
	 */
	fun seek(pos: Int) {
		if (pos < 0 || pos > data.size) {
			throw KdbxException("bad seek $pos")
		}
		offset = pos
	}

	fun readBytes(count: Int): ByteArray {
		if (count < 0 || count > remaining) {
			throw KdbxException("truncated (need $count at $offset, $remaining left)")
		}
		val result = data.copyOfRange(offset, offset + count)
		offset += count
		return result
	}

	/**
	 * Masking with 0xFF undoes sign extension, so a byte of -1 reads as 255 rather than -1.
	 */
	fun readU8(): Int = readBytes(1)[0].toInt() and 0xFF

	fun readU16(): Int {
		val b = readBytes(2)
		return (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8)
	}

	/**
	 * Returns Long so the full unsigned range up to 4294967295 fits without going negative.
	 */
	fun readU32(): Long {
		val b = readBytes(4)
		var v = 0L
		for (i in 0 until 4) v = v or ((b[i].toLong() and 0xFF) shl (8 * i))
		return v
	}

	/**
	 * Bytes are combined unsigned, but a value with the top bit set still comes out as a negative
	 * Long.
	 */
	fun readU64(): Long {
		val b = readBytes(8)
		var v = 0L
		for (i in 0 until 8) v = v or ((b[i].toLong() and 0xFF) shl (8 * i))
		return v
	}
}
