package com.talvotro.kipass.desktop

/**
 * This returns null for every item.
 */
object ItemsDefaultKeyNull : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
