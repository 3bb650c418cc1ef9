package com.talvotro.kipass.desktop

/** Default (null) content type for media lazy-list items. */
private val NullItemKey: (Any?) -> Nothing? = { null }
