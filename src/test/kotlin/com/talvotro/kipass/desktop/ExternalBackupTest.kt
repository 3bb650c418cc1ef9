package com.talvotro.kipass.desktop

import androidx.compose.runtime.mutableStateOf
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.allEntries
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * External backups through the program's senders: a folder, the e-mail stand-in (stubs/mail,
 * first on PATH), the SFTP and WebDAV servers of `stubs/remote-servers.sh` (a test fails without
 * them) and the cloud stand-in (stubs/cloud) when it answers, then the reminder's date rules. Each
 * backup must open with the base's password and be in the audit log with its destination.
 */
class ExternalBackupTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            // Set before any test runs, so whatever the program keeps under user.home starts empty
            // and the real home is never written.
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
            // The JSSE properties are read when the default SSL context is first built, so they
            // must be set before any HTTPS call.
            setting("truststore")?.let {
                System.setProperty("javax.net.ssl.trustStore", it)
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            }
        }

        /** `-Dkipass.sftp.port` or KIPASS_SFTP_PORT, and so on (remote-servers.sh exports them). */
        private fun setting(name: String): String? =
            System.getProperty("kipass.$name") ?: System.getenv("KIPASS_" + name.uppercase().replace('.', '_'))
    }

    private val dir: File = Files.createTempDirectory("kipass-backup").toFile()
    private fun creds() = KdbxCredentials("pw".toCharArray())
    private val sending = mutableStateOf(true)
    private val sent = mutableStateOf(false)
    private val error = mutableStateOf<String?>(null)

    /** A base on disk under a name no other run uses, with one entry. */
    private fun vault(): Vault {
        // The nanoTime suffix keeps the file path and base name distinct between runs, so stored
        // settings or audit entries from earlier runs never match.
        val name = "ext-" + System.nanoTime()
        val db = KdbxDatabase.create(name, creds(), kdf = KdbxDatabase.KdfOption.AESKDF).apply { rootGroup.addEntry("Mail", "bob", "p") }
        return Vault(File(dir, "$name.kdbx").also { it.writeBytes(db.serialize()) }, db, creds())
    }

    private fun opens(bytes: ByteArray) = assertEquals(listOf("Mail"), KdbxDatabase.load(bytes, creds()).allEntries().map { it.title })
    /**
     * Matches on this base's name and on the method label as tr gives it in the current language.
     */
    private fun audited(v: Vault, method: String) =
        assertTrue(AuditLog.events().any { it.kind == "exported" && it.base == v.db.databaseName && it.detail == method }, "audit: $method")
    /**
     * Puts the three state holders back to how they stand before a send; senders are expected to
     * clear sending when they finish.
     */
    private fun reset() { sending.value = true; sent.value = false; error.value = null }
    /**
     * A null port counts as unreachable. The connect attempt gives up after one second.
     */
    private fun reachable(host: String, port: Int?) =
        port != null && runCatching { Socket().use { it.connect(InetSocketAddress(host, port), 1000) } }.isSuccess

    @Test
    fun `a folder backup lands as a dated copy that opens, and a missing folder says so`() = runBlocking {
        val v = vault()
        val target = File(dir, "copies").apply { mkdirs() }
        sendFolderBackup(v.db, target.path, v.file, sending, v.file.path, sent, error)
        assertTrue(sent.value); assertNull(error.value); assertFalse(sending.value)
        val copy = target.listFiles()!!.single()
        // The copy is named after the base, then groups of four, two, two and four digits, then
        // .kdbx.
        assertTrue(copy.name.matches(Regex("${v.file.nameWithoutExtension}-\\d{4}-\\d\\d-\\d\\d-\\d{4}\\.kdbx")), copy.name)
        opens(copy.readBytes())
        audited(v, tr("ext_backup_method_folder"))
        // A successful folder backup counts as done for the reminder, so even a one-day interval
        // is not due.
        assertFalse(BackupReminder.isDue(v.file.path, 1))

        reset()
        sendFolderBackup(v.db, File(dir, "gone").path, v.file, sending, v.file.path, sent, error)
        assertFalse(sent.value)
        assertEquals(tr("ext_backup_folder_missing"), error.value)
    }

    @Test
    fun `an e-mail backup hands the stand-in mail program a message with the copy attached`() = runBlocking {
        val tool = System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, "xdg-email") }.firstOrNull { it.canExecute() }
        assumeTrue(tool != null && "kipass-mail-stand-in" in tool.readText(), "stubs/mail is not first on PATH")
        val v = vault()
        sendEmailBackup(v.db, "me@example.org", v.file.path, v.file, sending, sent, error)
        assertNull(error.value); assertTrue(sent.value)
        val box = File(System.getenv("KIPASS_MAIL_DIR") ?: "/tmp/kipass-mail")
        // The copy is named after the base (a dated name), so it picks this run's message.
        val attached = box.listFiles()!!.flatMap { it.listFiles()!!.toList() }.single { v.file.nameWithoutExtension + "-" in it.name && it.name.endsWith(".kdbx") }
        val message = File(attached.parentFile, "message").readText()
        assertTrue("To: me@example.org" in message && "Subject: " + trf("ext_backup_email_subject", v.db.databaseName) in message, message)
        assertTrue("Attachment: ${attached.name}" in message, message)
        opens(attached.readBytes())
        audited(v, tr("ext_backup_method_email"))
        // The address is remembered per base path.
        assertEquals("me@example.org", BackupEmailStore.get(v.file.path))
    }

    @Test
    fun `SFTP, WebDAV and cloud backups land on the local servers and stand-in`() = runBlocking {
        // The targets and tokens go to the OS secret store, which must not prompt.
        assumeTrue(!File("/usr/bin/secret-tool").exists() || System.getenv("DBUS_SESSION_BUS_ADDRESS") != null, "secret-tool without a keyring session")
        val sftpPort = setting("sftp.port")?.toIntOrNull()
        val davUrl = setting("webdav.url")
        val stub = File(System.getenv("CLOUD_STUB_DIR") ?: "/tmp/kipass-cloud-stub")
        val cloudUp = File(stub, "cert.pem").isFile && runCatching { InetAddress.getByName("api.dropboxapi.com").isLoopbackAddress }.getOrDefault(false) &&
            reachable("api.dropboxapi.com", 443)
        // A URL without a port gives -1, and 443 is then assumed.
        val davUp = davUrl != null && URI(davUrl).let { reachable(it.host, if (it.port == -1) 443 else it.port) }
        // These are assertions, not assumptions: without the servers the test fails instead of
        // skipping.
        assertTrue(reachable("127.0.0.1", sftpPort), "no SFTP server on port $sftpPort (stubs/remote-servers.sh start)")
        assertTrue(davUp, "no WebDAV server at $davUrl (stubs/remote-servers.sh start)")
        assertTrue(cloudUp, "the cloud stand-in is not running (stubs/cloud/start.sh start)")
        val v = vault()

        // Forgetting the key makes the server's key new on every run, so the first-sight trust
        // prompt always comes up.
        SftpClient.forgetHostKey("127.0.0.1", sftpPort!!)
        // The host key seen for the first time is confirmed, as the trust dialog would.
        val answering = launch { while (true) { SftpTofu.pending?.let { SftpTofu.resolve(true) }; delay(20) } }
        val conn = RemoteOrigin.Sftp(
            "127.0.0.1", sftpPort, setting("sftp.user")!!, setting("sftp.password")!!, null, "",
        )
        val name = BackupDestinationStore.timestampedName(v.file.name)
        reset()
        sendSftpBackup(v.db, conn, name, sending, v.file.path, mutableStateOf(false), v.file, sent, error)
        // runBlocking waits for all of its children, and this loop never ends by itself, so it
        // must be cancelled before the test body can return.
        answering.cancel()
        assertNull(error.value); assertTrue(sent.value)
        opens(fetchFromSftp(null, conn.copy(path = name)))
        audited(v, tr("sftp_backup_title"))
        // The connection is stored under "backup:" plus the base's path.
        assertEquals(conn.toJson(), RemoteStore.load("backup:${v.file.path}"))

        // A server that does not answer gives the code's error and no audit entry.
        reset()
        // Port 1 is expected to have no server on this machine.
        sendSftpBackup(
            v.db, conn.copy(port = 1), name, sending, v.file.path, mutableStateOf(false), v.file, sent, error,
        )
        assertFalse(sent.value); assertNotNull(error.value)

        val creds = WebDavBackupCredentials(davUrl!!, setting("webdav.user")!!, setting("webdav.password")!!, "")
        val before = BackupDestinationStore.timestampedName(v.file.name)
        reset()
        // trimEnd keeps exactly one slash, whether the URL ends in "/" or not.
        runWebDavBackup(
            v.db, davUrl.trimEnd('/') + "/" + before, creds, sending, v.file.path,
            mutableStateOf(true), v.file, sent, error,
        )
        assertNull(error.value); assertTrue(sent.value)
        opens(webDavGet(davUrl.trimEnd('/') + "/" + before, creds.username, creds.password))
        audited(v, tr("ext_backup_method_webdav"))
        // WebDAV credentials are stored under one default key, not per base.
        assertEquals(creds, WebDavBackupStore.load("backupWebdav:__default__"))

        // Trust the stand-in's certificate, then the pasted-code sign-in to Dropbox.
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        ks.setCertificateEntry("stub", File(stub, "cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        val old = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
        val clients = JSONObject(File(stub, "clients.json").readText())
        // Dropbox makes the file (and the folder on the way); OneDrive, which does not override
        // CloudProvider.createFile, reports the code's NOT_CONFIGURED error and nothing lands.
        val drives = listOf(CloudKind.DROPBOX to "dropbox", CloudKind.ONEDRIVE to "microsoft")
        try {
            for ((kind, client) in drives) {
                CloudConfig.setClientID(kind, clients.getJSONObject(client).getString("client_id"))
                Prefs.putString("cloudClientSecret_" + kind.id, clients.getJSONObject(client).getString("client_secret"))
                // The verifier from this call must go with the code that is exchanged.
                val (url, verifier) = CloudLogin.manualAuthURL(kind)!!
                CloudLogin.exchangePastedCode(kind, consent(url), verifier).getOrThrow()
                // The unique prefix lets single() see only this run's file. The nested folder
                // checks that the intermediate folder is made too.
                val folder = "backup-test-" + System.nanoTime() + "/Kipass Backups"
                val name = BackupDestinationStore.timestampedName(v.file.name)
                reset()
                sendCloudBackup(v.db, kind, CloudLogin.sessionAccount(kind), folder, name, sending, v.file.path, v.file, sent, error)
                if (kind == CloudKind.ONEDRIVE) {
                    assertEquals("backup: OneDrive", error.value); assertFalse(sent.value)
                    assertFalse(File(stub, "files/onedrive/$folder").exists())
                    continue
                }
                assertNull(error.value); assertTrue(sent.value)
                val landed = File(stub, "files/dropbox/$folder").listFiles()!!.single()
                opens(landed.readBytes())
                landed.parentFile.parentFile.deleteRecursively()
                audited(v, tr("ext_backup_method_cloud") + " (${kind.displayName})")
                assertEquals(folder, BackupDestinationStore.cloudFolder(v.file.path))
            }
        } finally {
            // Both sessions' tokens are removed, even after a failed assertion.
            drives.forEach { CloudTokenStore.delete(CloudLogin.sessionAccount(it.first)) }
            HttpsURLConnection.setDefaultSSLSocketFactory(old)
        }
    }

    /** The stand-in's consent page answered with Allow; the code from the redirect. */
    private fun consent(url: String): String {
        // Posts the authorization request's own query back with an allow decision, as the consent
        // form would.
        val body = "request=" + URLEncoder.encode(URI(url).rawQuery, "UTF-8") + "&decision=allow"
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so the 302 and its Location header stay readable.
            requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        conn.outputStream.use { it.write(body.toByteArray()) }
        assertEquals(302, conn.responseCode)
        // Takes the code parameter from the redirect. For example, "code=ab%2Fc&state=x" gives
        // "ab/c".
        return URI(conn.getHeaderField("Location")).rawQuery.split("&").map { it.substringBefore("=") to it.substringAfter("=") }
            .single { it.first == "code" }.second.let { URLDecoder.decode(it, "UTF-8") }
    }

    @Test
    fun `the reminder starts its count on first sight, is due after the days, snoozes and restarts`() {
        // A path no earlier run used, so no reminder keys exist for it yet.
        val path = File(dir, "reminded-${System.nanoTime()}.kdbx").path
        val day = 24L * 60 * 60 * 1000
        assertFalse(BackupReminder.isDue(path, 0))
        assertFalse(BackupReminder.isDue(path, 7), "first sight starts the count")
        assertEquals(0, BackupReminder.daysSince(path))
        // The keys are "bkupDone_" plus the path's hash. Seven days minus one minute is only six
        // whole days, so the reminder is not yet due.
        Prefs.putString("bkupDone_" + path.hashCode(), (System.currentTimeMillis() - 7 * day + 60_000).toString())
        assertFalse(BackupReminder.isDue(path, 7), "not yet seven whole days")
        assertEquals(6, BackupReminder.daysSince(path))
        Prefs.putString("bkupDone_" + path.hashCode(), (System.currentTimeMillis() - 8 * day).toString())
        assertTrue(BackupReminder.isDue(path, 7))
        assertEquals(8, BackupReminder.daysSince(path))
        BackupReminder.snooze(path)
        assertFalse(BackupReminder.isDue(path, 7))
        // The snooze end is moved one millisecond into the past.
        Prefs.putString("bkupSnooze_" + path.hashCode(), (System.currentTimeMillis() - 1).toString())
        assertTrue(BackupReminder.isDue(path, 7), "due again once the snooze ran out")
        // markDone starts the count again from 0.
        BackupReminder.markDone(path)
        assertFalse(BackupReminder.isDue(path, 7))
        assertEquals(0, BackupReminder.daysSince(path))
    }
}
