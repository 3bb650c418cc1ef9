package com.talvotro.kipass.desktop

import com.jcraft.jsch.JSchChangedHostKeyException
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.allEntries
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * SFTP and WebDAV bases against the servers of `stubs/remote-servers.sh` (its exported
 * KIPASS_* variables or -Dkipass.* properties; skipped when they don't answer), then the rules of
 * the staged upload, the status line and the pins.
 */
class RemoteBasesTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
            // An optional truststore for the WebDAV server's TLS certificate; "changeit" is the
            // password set on that store.
            setting("truststore")?.let {
                System.setProperty("javax.net.ssl.trustStore", it)
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            }
        }

        /** `-Dkipass.sftp.port` or KIPASS_SFTP_PORT, and so on. */
        private fun setting(name: String): String? =
            System.getProperty("kipass.$name") ?: System.getenv("KIPASS_" + name.uppercase().replace('.', '_'))
    }

    private fun creds() = KdbxCredentials("pw".toCharArray())
    private fun base(vararg titles: String): ByteArray =
        KdbxDatabase.create("remote", creds(), kdf = KdbxDatabase.KdfOption.AESKDF).also { db -> titles.forEach { db.rootGroup.addEntry(it, "u", "p") } }.serialize()
    private fun titles(bytes: ByteArray) = KdbxDatabase.load(bytes, creds()).allEntries().map { it.title }.toSet()
    /**
     * nanoTime makes each run write its own remote file, so files left from earlier runs do not
     * collide.
     */
    private fun name() = "kipass-test-${System.nanoTime()}.kdbx"

    /** Skips unless [port] answers; the pins and origins go to the OS secret store, which must not prompt. */
    private fun serverPort(key: String): Int {
        val port = setting(key)?.toIntOrNull()
        // A 500 ms connect probe. An unset or silent port skips the test instead of failing it.
        assumeTrue(port != null && runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) } }.isSuccess, "no server ($key)")
        // With secret-tool present but no D-Bus session, storing the pins would prompt, so the
        // test is skipped.
        assumeTrue(!File("/usr/bin/secret-tool").exists() || System.getenv("DBUS_SESSION_BUS_ADDRESS") != null, "secret-tool without a keyring session")
        return port!!
    }

    /** Answers every trust question the way [trust] says and records it. */
    private fun CoroutineScope.answer(trust: Boolean, asked: MutableList<String>) = launch {
        while (true) {
            SftpTofu.pending?.let { asked += it.fingerprint; SftpTofu.resolve(trust) }
            SftpTofu.changed?.let { asked += it; SftpTofu.resolve(trust) }
            WebDavTrust.pending?.let { asked += "${it.host}:${it.port}"; WebDavTrust.resolve(trust) }
            delay(20)
        }
    }

    @Test
    fun `an SFTP base opens after its host key is confirmed, by password or key, and a save writes it back`() = runBlocking {
        val port = serverPort("sftp.port")
        // Forgetting the key makes the first connection ask for confirmation.
        SftpClient.forgetHostKey("127.0.0.1", port)
        val origin = RemoteOrigin.Sftp("127.0.0.1", port, setting("sftp.user")!!, setting("sftp.password")!!, null, name())
        val asked = mutableListOf<String>()
        val answering = answer(true, asked)
        SftpTofu.withConfirmation(origin.host, origin.port) { pushToSftp(it, origin, base("Mail")) }
        answering.cancel()
        // Exactly one question, for the new key's SHA256 fingerprint.
        assertTrue(asked.single().startsWith("SHA256:"))

        // The same remote file, now opened by private key with an empty password.
        val byKey = origin.copy(pass = "", keyPem = File(setting("sftp.key")!!).readBytes())
        val file = fetchSftpRemote(null, byKey.host, byKey.port, byKey.user, byKey.pass, byKey.keyPem, byKey.path, "sftp-test/${byKey.path}")
        assertEquals(byKey.path, file.name)
        val vault = VaultSessions.unlockRemote(file, "pw".toCharArray(), null, byKey).getOrThrow()
        vault.db.rootGroup.addEntry("Bank", "u", "p")
        // Writing back to internet bases must be enabled before the save.
        Prefs.internetDbReadWrite = true
        assertEquals(false, vault.saveResult().getOrThrow())
        assertEquals(setOf("Mail", "Bank"), titles(fetchFromSftp(null, origin)))
        // Recents are keyed by the key-based origin's storeKey.
        assertEquals(byKey.storeKey, Recents.all().first().remoteId)
        VaultSessions.lockAll()
    }

    @Test
    fun `a WebDAV base opens and a save goes back through the staged upload`() = runBlocking {
        serverPort("webdav.port")
        val url = setting("webdav.url")!! + name()
        val u = URL(url)
        // URL.port is -1 when the URL names no port; 443 is then taken, as for https.
        val port = u.port.takeIf { it != -1 } ?: 443
        WebDavTofu.forget(u.host, port)
        val origin = RemoteOrigin.WebDav(url, setting("webdav.user")!!, setting("webdav.password")!!)
        webDavPut(url, origin.user, origin.pass, base("Mail"))
        // The first upload pinned the certificate with no answer loop running, so no question was
        // asked.
        assertTrue(WebDavTofu.pinned(u.host, port))

        val file = webDavFetchResult(origin.storeKey, url, origin.user, origin.pass).getOrThrow()
        val vault = VaultSessions.unlockRemote(file, "pw".toCharArray(), null, origin).getOrThrow()
        vault.db.rootGroup.addEntry("Bank", "u", "p")
        Prefs.internetDbReadWrite = true
        assertEquals(false, vault.saveResult().getOrThrow())
        assertEquals(setOf("Mail", "Bank"), titles(webDavGet(url, origin.user, origin.pass)))
        // A missing file surfaces as DavStatusException carrying the HTTP status.
        assertEquals(404, assertFailsWith<DavStatusException> { webDavGet(url + ".missing", origin.user, origin.pass) }.code)
        VaultSessions.lockAll()
    }

    @Test
    fun `a changed host key or certificate is refused`() = runBlocking {
        val sftpPort = serverPort("sftp.port")
        val origin = RemoteOrigin.Sftp("127.0.0.1", sftpPort, setting("sftp.user")!!, setting("sftp.password")!!, null, name())
        // Pins a key other than the server's, so the next connection sees a changed key.
        SftpClient.pinForTest("127.0.0.1", sftpPort, "AAAAC3NzaC1lZDI1NTE5AAAAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")
        val e = assertFailsWith<JSchChangedHostKeyException> { fetchFromSftp(null, origin) }
        assertEquals(tr("sftp_hostkey_changed_error"), remoteErrorText(e))
        SftpClient.forgetHostKey("127.0.0.1", sftpPort)

        val url = setting("webdav.url")!! + "none.kdbx"
        val u = URL(url)
        val port = u.port.takeIf { it != -1 } ?: 443
        // Stores a certificate pin that does not match the server's certificate.
        Prefs.putString("webdav_certpin_${u.host}_$port", "c29tZSBvdGhlciBrZXk=")
        val asked = mutableListOf<String>()
        val answering = answer(false, asked)
        assertFailsWith<WebDavCertificateChangedException> {
            WebDavTrust.withConfirmation(url) { webDavGet(url, setting("webdav.user")!!, setting("webdav.password")!!) }
        }
        answering.cancel()
        assertEquals(listOf("${u.host}:$port"), asked)
        // The pin stays as stored after the refusal.
        assertEquals("c29tZSBvdGhlciBrZXk=", Prefs.getString("webdav_certpin_${u.host}_$port", ""))
        WebDavTofu.forget(u.host, port)
    }

    @Test
    fun `a changed SFTP host key can be forgotten, then the new key is confirmed as on first use`() = runBlocking {
        val port = serverPort("sftp.port")
        val origin = RemoteOrigin.Sftp("127.0.0.1", port, setting("sftp.user")!!, setting("sftp.password")!!, null,
            name())
        SftpClient.pinForTest("127.0.0.1", port, "AAAAC3NzaC1lZDI1NTE5AAAAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")
        val asked = mutableListOf<String>()
        val declining = answer(false, asked)
        assertFailsWith<JSchChangedHostKeyException> {
            SftpTofu.withConfirmation(origin.host, origin.port) { pushToSftp(it, origin, base("Mail")) }
        }
        declining.cancel()
        // The changed key is asked about once, as "host:port".
        assertEquals(listOf("127.0.0.1:$port"), asked)

        asked.clear()
        val trusting = answer(true, asked)
        SftpTofu.withConfirmation(origin.host, origin.port) { pushToSftp(it, origin, base("Mail")) }
        trusting.cancel()
        // Trusting first answers the changed-key question, then the new key is confirmed by
        // fingerprint as on first use.
        assertEquals("127.0.0.1:$port", asked.first())
        assertTrue(asked.single { it != asked.first() }.startsWith("SHA256:"))
        assertEquals(setOf("Mail"), titles(fetchFromSftp(null, origin)))
    }

    @Test
    fun `staged uploads replace the file only after a verified copy, and read the status line`() {
        val calls = mutableListOf<String>()
        fun dav(length: Long?, move: Int) = object : DavOps {
            override fun put(url: String, data: ByteArray) { calls += "put ${url.substringAfterLast('/')}" }
            override fun length(url: String) = length
            override fun move(from: String, to: String): Int { calls += "move"; return move }
            override fun delete(url: String) { calls += "delete" }
        }
        // The length read back matches the 3 bytes sent, and the move returns 201, so the replace
        // succeeds.
        assertTrue(WebDavStaged.replace(dav(3, 201), "https://h/d/v.kdbx", byteArrayOf(1, 2, 3)))
        // The upload goes to a temporary name beside the target and is moved over it only
        // afterwards.
        assertTrue(calls[0].startsWith("put v.kdbx.kipass-tmp-") && calls[1] == "move")
        calls.clear()
        // A length mismatch throws, deletes the temporary copy, and never moves it.
        assertFailsWith<IOException> { WebDavStaged.replace(dav(2, 201), "https://h/d/v.kdbx", byteArrayOf(1, 2, 3)) }
        assertEquals("delete", calls.last()); assertFalse("move" in calls)
        // A 405 on the move gives false instead of an exception.
        assertFalse(WebDavStaged.replace(dav(null, 405), "https://h/d/v.kdbx", byteArrayOf(1)))
        // The temporary suffix goes before the query string.
        assertEquals("https://h/v.kdbx.kipass-tmp-ab?x=1", WebDavStaged.tempUrl("https://h/v.kdbx?x=1", "ab"))
        // The status code is the second token; a line that is not HTTP gives null.
        assertEquals(201, WebDavStaged.parseStatusLine("HTTP/1.1 201 Created Now"))
        assertEquals(null, WebDavStaged.parseStatusLine("SSH-2.0-OpenSSH"))

        // SFTP: a server that won't rename over the file keeps the original parked until the new copy is in.
        val files = mutableMapOf("/v.kdbx" to byteArrayOf(9))
        val remote = object : SftpClient.RemoteFiles {
            override fun put(path: String, bytes: ByteArray) { files[path] = bytes }
            override fun size(path: String) = files[path]?.size?.toLong()
            // Refuses to rename over an existing file, as such servers do.
            override fun rename(from: String, to: String) {
                if (to in files) throw IOException("exists")
                files[to] = files.remove(from)!!
            }
            override fun remove(path: String) { files.remove(path) }
            override fun refusesStaging(e: Exception) = false
        }
        SftpClient.safePush(remote, "/v.kdbx", byteArrayOf(1, 2))
        // The parked original is gone in the end, and only the target remains, with the new bytes.
        assertEquals(listOf("/v.kdbx"), files.keys.toList())
        assertEquals(listOf<Byte>(1, 2), files["/v.kdbx"]!!.toList())
    }
}
