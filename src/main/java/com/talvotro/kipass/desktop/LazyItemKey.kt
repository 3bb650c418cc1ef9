package com.talvotro.kipass.desktop

/**
 * Turns an item-based key lambda into an index-based one by looking up items[index].
 */
internal class LazyItemKey(
    private val key: (it: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
