package com.talvotro.kipass.desktop

/**
 * Key function that returns null for every item, whatever the item is.
 */
object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
