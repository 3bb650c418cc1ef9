/*
 * Exposes secLabel as an (Int) -> String value for use where a function type is expected.
 */
package com.talvotro.kipass.desktop

internal val secLabelFunction: (Int) -> String = ::secLabel
