package com.talvotro.kipass.desktop

class ItemsContentTypeByIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * This also throws when index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
