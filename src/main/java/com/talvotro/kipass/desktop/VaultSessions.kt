package com.talvotro.kipass.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.talvotro.kipass.kdbx.AutoOpen
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.allEntries
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The open bases of the running program, shared by all its windows and the tray. */
object VaultSessions {
    /**
     * Every window and the tray read this list. add and lock keep at most one Vault per id, and
     * both call publish after each change.
     */
    val vaults = mutableStateListOf<Vault>()

    /** Time of the last pointer or key event in any window, for the auto-lock. */
    val lastActivity = mutableStateOf(System.currentTimeMillis())

    /** The files of the bases opened since the program started (decoys aside). */
    private val openedSinceStart = mutableSetOf<File>()

    /**
     * Whether the open screen may offer the remembered password for [file]: with
     * [Prefs.requirePasswordAfterRestart] on, only once the base has been opened since the start.
     */
    fun rememberedPasswordOffered(file: File): Boolean =
        !Prefs.requirePasswordAfterRestart || file.absoluteFile in openedSinceStart

    /**
     * Reads [file] and unlocks it with [password] (empty: no password factor) and [keyFile]. On
     * success the base joins [vaults] and the recent files, followed by the bases its AutoOpen
     * group links; a wrong password or an unreadable file comes back as a failure.
     */
    suspend fun unlock(file: File, password: CharArray, keyFile: File?): Result<Vault> = withContext(Dispatchers.IO) {
        runCatching {
            // The key file and the base are read inside runCatching, so a missing key file or an
            // unreadable base comes back as a failure instead of a throw. An empty password
            // becomes a null password factor.
            KdbxCredentials(password.takeIf { it.isNotEmpty() }, keyFile?.readBytes()) to file.readBytes()
        }.mapCatching { (creds, bytes) ->
            val db = loadFromBytes(bytes, creds).getOrThrow()
            // The hash covers the exact bytes that were decoded, not a second read. readOnly
            // reflects whether the file could be written at unlock time.
            Vault(file.absoluteFile, db, creds, readOnly = !file.canWrite()).also { it.loadedFileHash = bytes.sha256() }
        }.onSuccess { v ->
            Recents.add(v.file, v.db.databaseName)
            add(v)
            // The parent joins vaults first, so a link that points back to the parent is skipped
            // as already open.
            openLinked(v)
        }
    }

    /** Joins the base just created in [file] to [vaults] and the recent files. */
    fun adopt(file: File, db: KdbxDatabase, creds: KdbxCredentials): Vault =
        Vault(file, db, creds).also {
            it.loadedFileHash = file.readBytes().sha256()
            Recents.add(file, db.databaseName)
            add(it)
        }

    /**
     * Joins [db], already unlocked from [file] by other means than [unlock] (a recovery key or
     * shares, or the decoy a duress password opens), to [vaults]. A real base also joins the recent
     * files and opens its AutoOpen links; a decoy ([isDecoy]) does neither and shows as [shownAs].
     */
    suspend fun unlockWith(
        file: File,
        db: KdbxDatabase,
        creds: KdbxCredentials,
        isDecoy: Boolean = false,
        shownAs: String = file.nameWithoutExtension,
    ): Vault {
        val f = file.absoluteFile
        val v = Vault(f, db, creds, readOnly = !f.canWrite(), isDecoy = isDecoy, displayName = shownAs)
        // A failed read leaves the hash null instead of failing, because the base is already
        // unlocked.
        v.loadedFileHash = withContext(Dispatchers.IO) { runCatching { f.readBytes().sha256() }.getOrNull() }
        if (!isDecoy) Recents.add(f, db.databaseName)
        add(v)
        if (!isDecoy) openLinked(v)
        return v
    }

    /** Unlocks the AutoOpen targets of [parent] that apply to this device and are not open yet. */
    private suspend fun openLinked(parent: Vault) {
        // The device name comes from HOSTNAME, then from the local host name, and falls back to an
        // empty string when both fail.
        val device = System.getenv("HOSTNAME")
            ?: runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrDefault("")
        // Relative link paths resolve against the parent's folder, or against "." when the file
        // has no parent.
        val base = parent.file.parent ?: "."
        for (t in AutoOpen.targets(parent.db)) {
            if (!AutoOpen.appliesToDevice(t.ifDevice, device)) continue
            val target = File(AutoOpen.resolvePath(t.path, base)).absoluteFile
            // Targets that are already open are skipped, which stops a link from reopening its own
            // parent or any open base.
            if (vaults.any { it.file == target }) continue
            val bytes = autoOpenBytes(target) ?: continue
            // A missing or unreadable base or key file skips only this target, and the other links
            // are still tried. A link that names a key file is never opened without it.
            val keyFile = if (t.keyFilePath.isNotEmpty()) autoOpenKeyFile(t, base) ?: continue else null
            val creds = KdbxCredentials(t.password.toCharArray().takeIf { it.isNotEmpty() }, keyFile)
            // A child that fails to unlock is dropped without a message. Opened children do not
            // join the recent files, and their own AutoOpen links are not followed.
            loadAutoOpenChild(bytes, creds).map { Vault(target, it, creds, readOnly = !target.canWrite()) }
                .onSuccess {
                    add(it)
                    AuditLog.record(AuditLog.BASE_OPENED, it.auditName, method = tr("audit_method_linked"))
                }
        }
    }

    /**
     * Unlocks [file], the local copy of the base at [origin] just fetched, like [unlock]; saving it
     * writes back to [origin]. The origin is kept in [RemoteStore] under its key, which its recent
     * file entry carries, so the background sync finds it.
     */
    suspend fun unlockRemote(
        file: File,
        password: CharArray,
        keyFile: File?,
        origin: RemoteOrigin,
    ): Result<Vault> = withContext(Dispatchers.IO) {
        runCatching {
            val creds = KdbxCredentials(password.takeIf { it.isNotEmpty() }, keyFile?.readBytes())
            val bytes = readFileBytes(file)
            Vault(file.absoluteFile, loadFromBytes(bytes, creds).getOrThrow(), creds).also {
                it.remoteOrigin = origin
                it.loadedFileHash = bytes.sha256()
            }
        }.onSuccess { v ->
            saveRemoteOrigin(origin)
            // The store key in the recent entry ties it to the origin saved in RemoteStore.
            Recents.add(v.file, v.db.databaseName, origin.storeKey)
            add(v)
        }
    }

    private fun add(v: Vault) {
        // Decoys are never recorded, so after a restart the remembered password is never offered
        // for a decoy's file.
        if (!v.isDecoy) openedSinceStart.add(v.file.absoluteFile)
        // Adding an id that is already open replaces the old Vault and moves it to the end.
        // WindowBody shows the last Vault by default.
        vaults.removeAll { it.id == v.id }
        vaults.add(v)
        publish()
    }

    /** Locks the base [id]: its credentials are wiped, it leaves [vaults], and the agent drops the SSH keys added. */
    fun lock(id: String) {
        // The agent drops every key it was given, even while other bases stay open.
        SSHAgentClient.removeAll()
        // Credentials are wiped before the Vault leaves the list.
        vaults.filter { it.id == id }.forEach { it.credentials.wipe() }
        vaults.removeAll { it.id == id }
        publish()
    }

    /**
     * The ids are copied first, because lock removes entries from vaults while the loop runs.
     */
    fun lockAll() = vaults.map { it.id }.forEach { lock(it) }

    /** Hands the open bases and recent files to the tray and rebuilds its menu. */
    fun publish() {
        // hasTotp is computed again on every publish by scanning all entries of every open base.
        TrayBridge.openSessions = vaults.map { v ->
            TraySession(v.id, v.displayName, hasTotp = v.db.allEntries().any { it.stringField("otp").isNotEmpty() })
        }
        TrayBridge.recents = Recents.all()
        AwtTray.show()
    }
}
