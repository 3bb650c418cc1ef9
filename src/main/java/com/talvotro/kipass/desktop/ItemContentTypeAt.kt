package com.talvotro.kipass.desktop

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyAt; contentType may return null for an item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
