package com.talvotro.kipass.desktop

/** Translates a template field key. */
private val TemplateFieldName: (String) -> String = { tr(it) }
