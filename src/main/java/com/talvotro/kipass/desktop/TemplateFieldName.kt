package com.talvotro.kipass.desktop

/** Translates a template field key. */
internal val TemplateFieldName: (String) -> String = { tr(it) }
