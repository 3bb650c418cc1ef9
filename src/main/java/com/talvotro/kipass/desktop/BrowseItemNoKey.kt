package com.talvotro.kipass.desktop

/** Default for lazy items: no value for any item. */
internal val BrowseItemNoKey: (Any?) -> Any? = { null }
