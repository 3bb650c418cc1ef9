package com.talvotro.kipass.desktop

enum class BackupDestination(val id: String) {
    EMAIL("email"),
    SFTP("sftp"),
    WEBDAV("webdav"),
    FOLDER("folder"),
    CLOUD("cloud");

    companion object {
        /**
         * Null or unknown ids yield null rather than throwing.
         */
        fun from(raw: String?): BackupDestination? = entries.firstOrNull { it.id == raw }
    }
}
