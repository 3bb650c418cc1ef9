/*
 * Immutable record of a command's name, usage text and description.
 */
package com.talvotro.kipass.cli

internal data class CommandInfo(val name: String, val usage: String, val description: String)
