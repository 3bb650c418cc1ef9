/*
 * Adapts an item-based contentType lambda to the index-based form that lazy lists take.
 */
package com.talvotro.kipass.desktop

internal class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
