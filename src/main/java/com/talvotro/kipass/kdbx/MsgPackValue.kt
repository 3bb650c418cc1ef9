/*
 * Models MessagePack values as one sealed type with seven cases, so a `when` over them can be
 * exhaustive.
 */
package com.talvotro.kipass.kdbx

/**
 * MessagePack value model as a Kotlin sealed hierarchy.
 */
sealed class MsgPackValue {
    data class IntVal(val value: Long) : MsgPackValue()

    data class BoolVal(val value: Boolean) : MsgPackValue()

    data class StringVal(val value: String) : MsgPackValue()

    data class BinVal(
        val value: ByteArray,
    ) : MsgPackValue()

    data class ArrayVal(
        val value: List<MsgPackValue>,
    ) : MsgPackValue()

    /**
     * Entries are a list of pairs rather than a Map, so key order and repeated keys are kept.
     */
    data class MapVal(
        val value: List<Pair<MsgPackValue, MsgPackValue>>,
    ) : MsgPackValue()

    object NullVal : MsgPackValue()
}
