package com.talvotro.kipass.cli

/**
 * Saisie sécurisée de secrets. Priorité au terminal réel via
 * [java.io.Console] (readPassword masque la frappe). Sinon, lecture d'une
 * ligne sur l'entrée standard, sans masquage.
 */
object SecureInput {

    /** Lit un mot de passe sur le terminal. Retourne un CharArray à effacer après usage. */
    fun readPassword(prompt: String): CharArray {
        val console = System.console()
        if (console != null) {
            // Console.readPassword returns null at end of input; this yields an empty array
            // instead.
            return console.readPassword(prompt) ?: charArrayOf()
        }
        // Without a console (piped input), the secret is read unmasked from standard input.
        print(prompt)
        System.out.flush()
        // End of input gives an empty password rather than null.
        val line = readLine() ?: ""
        return line.toCharArray()
    }
}
