package com.talvotro.kipass.desktop

import java.io.File

/** Récupère le secret mémorisé pour [f] (clé : chemin absolu), avec une invite nommant le fichier ; null s'il n'y en a pas. */
internal suspend fun helloSecret(secure: SecureStore, f: File): String? =
    secure.recall(f.absolutePath, "Déverrouiller « ${f.name} »")
