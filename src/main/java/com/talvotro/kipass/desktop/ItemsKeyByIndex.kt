package com.talvotro.kipass.desktop

class ItemsKeyByIndex(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * This reads items[index] and throws when index is out of range.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
