package com.talvotro.kipass.desktop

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
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Box through the cloud stand-in (stubs/cloud, started by its start.sh): sign-in, listing, open
 * and save back, token refresh, and a failed sign-in. Skipped when the stand-in is not running
 * or no Secret Service holds the tokens (secret-tool).
 */
class CloudTest {
    companion object {
        /**
         * Holds the stub's cert.pem, clients.json and the files/box tree it serves.
         */
        private val state = File(System.getenv("CLOUD_STUB_DIR") ?: "/tmp/kipass-cloud-stub")
        private val account = CloudLogin.sessionAccount(CloudKind.BOX)
        private var oldFactory: SSLSocketFactory? = null

        @JvmStatic
        @BeforeAll
        fun reachStub() {
            val cert = File(state, "cert.pem")
            // A stub that isn't running fails the class here; only a missing secret store skips
            // it.
            assertTrue(cert.isFile && runCatching {
                // api.box.com has to resolve to loopback and accept on 443 within 2 s, so the real
                // service is never reached.
                InetAddress.getByName("api.box.com").isLoopbackAddress &&
                    Socket().use { it.connect(InetSocketAddress("api.box.com", 443), 2000); true }
            }.getOrDefault(false), "the cloud stand-in is not running (stubs/cloud/start.sh start)")
            // Prefs writes from this class go to a fresh home, not the user's own.
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
            // The tokens go to the OS secret store; without one there is no session to test.
            RemoteStore.save("kipass-test-probe", "x")
            val stored = RemoteStore.load("kipass-test-probe") == "x"
            RemoteStore.delete("kipass-test-probe")
            Assumptions.assumeTrue(stored, "no Secret Service for secret-tool")
            // Trust the stand-in's certificate, as the run script's truststore does for the program.
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            ks.setCertificateEntry("stub", cert.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
            // Kept so restore() can put the JVM-wide default back.
            oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
            // The client id and secret come from the stub's clients.json, under "box".
            val box = JSONObject(File(state, "clients.json").readText()).getJSONObject("box")
            CloudConfig.setClientID(CloudKind.BOX, box.getString("client_id"))
            Prefs.putString("cloudClientSecret_box", box.getString("client_secret"))
        }

        @JvmStatic
        @AfterAll
        fun restore() {
            // If reachStub stopped before the swap, oldFactory is null and nothing is put back.
            oldFactory?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
        }
    }

    @AfterEach
    fun signOut() {
        // Every test starts with no stored tokens and no open vaults.
        CloudTokenStore.delete(account)
        VaultSessions.lockAll()
    }

    /** What the user does in the browser: the stand-in's consent page, then Allow. */
    private fun consent(url: String): Map<String, String> {
        // The consent page must carry the "decision" form field that the POST below answers.
        val page = (URI(url).toURL().openConnection() as HttpURLConnection).run { inputStream.use { String(it.readBytes()) } }
        assertTrue("decision" in page)
        // Posts the authorize query back as "request" with decision=allow.
        val body = "request=" + URLEncoder.encode(URI(url).rawQuery, "UTF-8") + "&decision=allow"
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            // Redirects aren't followed so that the 302 and its Location can be read.
            requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        conn.outputStream.use { it.write(body.toByteArray()) }
        assertEquals(302, conn.responseCode)
        // For example, Location "...?code=a%2Bb&state=s" gives {code=a+b, state=s}: values are
        // decoded, keys are not.
        return URI(conn.getHeaderField("Location")).rawQuery.split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
    }

    /** The pasted-code sign-in: its address, the consent, then the code back to the program. */
    private fun signIn() {
        // Returns the consent address and the PKCE verifier that the exchange must send back.
        val (url, verifier) = CloudLogin.manualAuthURL(CloudKind.BOX)!!
        CloudLogin.exchangePastedCode(CloudKind.BOX, consent(url).getValue("code"), verifier).getOrThrow()
    }

    private fun provider() = CloudProviderFactory.make(CloudKind.BOX, account)!!

    @Test
    fun `a Box sign-in lists the drive, opens a base from it and saves the change back`() = runBlocking {
        val creds = KdbxCredentials("pw".toCharArray())
        // A unique folder name, so it is the single match in a stub tree shared with other runs.
        val folderName = "cloudtest-" + System.nanoTime()
        val remote = File(state, "files/box/$folderName/t.kdbx").apply { parentFile.mkdirs() }
        // Written straight into the stub's file tree, so the listing below finds it.
        remote.writeBytes(KdbxDatabase.create("t", creds, kdf = KdbxDatabase.KdfOption.AESKDF).apply { rootGroup.addEntry("Mail", "bob", "p") }.serialize())
        try {
            signIn()
            assertTrue(CloudTokenStore.exists(account))
            val folder = listFolderResult(provider(), null).getOrThrow().single { it.name == folderName }
            assertTrue(folder.isFolder)
            val entry = listFolderResult(provider(), folder.id).getOrThrow().single()
            assertEquals("t.kdbx", entry.name)

            val origin = RemoteOrigin.Cloud(CloudKind.BOX, entry.id)
            // The download runs on the IO dispatcher; the local key is the origin's storeKey, "/"
            // and the file name.
            val copy = withContext(Dispatchers.IO) { fetchCloudFile(CloudKind.BOX, origin.storeKey + "/" + entry.name, entry.id) }.getOrThrow()
            assertEquals("t.kdbx", copy.name)
            val vault = VaultSessions.unlockRemote(copy, "pw".toCharArray(), null, origin).getOrThrow()
            assertEquals(origin, vault.remoteOrigin)

            vault.db.allEntries().single { it.title == "Mail" }.username = "alice"
            // Uploading is off unless this preference is set; the finally block turns it off
            // again.
            Prefs.internetDbReadWrite = true
            assertFalse(vault.saveResult().getOrThrow(), "the remote copy was read before the upload")
            // The file on the stub, opened with the original password, must hold the edit.
            assertEquals("alice", KdbxDatabase.load(remote.readBytes(), creds).allEntries().single { it.title == "Mail" }.username)
        } finally {
            Prefs.internetDbReadWrite = false
            // Removes the test folder even when an assertion fails.
            remote.parentFile.deleteRecursively()
        }
    }

    @Test
    fun `an expired access token is refreshed and stored, a refused refresh says so`() {
        signIn()
        val first = CloudTokenStore.load(account)!!
        // An expiry one second in the past forces a refresh on the next call.
        CloudTokenStore.save(account, first.copy(expiryEpochMs = System.currentTimeMillis() - 1000))
        listFolderResult(provider(), null).getOrThrow()
        val second = CloudTokenStore.load(account)!!
        assertNotEquals(first.accessToken, second.accessToken)
        assertFalse(second.isExpired)

        // A bogus refresh token with expiry 0 makes the next accessToken() refresh, and the stub
        // refuses it.
        CloudTokenStore.save(account, second.copy(refreshToken = "revoked", expiryEpochMs = 0))
        val refused = runCatching { CloudSession(CloudKind.BOX, account).accessToken() }.exceptionOrNull()
        assertEquals(CloudException.Kind.TOKEN_REFRESH_FAILED, (refused as CloudException).kind)
    }

    @Test
    fun `a wrong code or verifier and Google Drive fail with the code's error`() {
        val (url, verifier) = CloudLogin.manualAuthURL(CloudKind.BOX)!!
        // An unknown code comes back as an HTTP error naming invalid_grant.
        val bogus = CloudLogin.exchangePastedCode(CloudKind.BOX, "not-a-code", verifier).exceptionOrNull() as CloudException
        assertEquals(CloudException.Kind.HTTP, bogus.kind)
        assertTrue("invalid_grant" in bogus.message.orEmpty(), bogus.message)

        // The code belongs to this verifier's challenge: another verifier (PKCE) is refused.
        val code = consent(url).getValue("code")
        // A fresh PKCE verifier doesn't match the challenge in `url`, so the exchange is refused.
        val wrong = CloudLogin.exchangePastedCode(CloudKind.BOX, code, PKCE().verifier).exceptionOrNull() as CloudException
        assertTrue("PKCE" in wrong.message.orEmpty(), wrong.message)
        // Neither failed exchange may leave tokens behind.
        assertFalse(CloudTokenStore.exists(account))

        // Drive is refused on purpose, before any browser or network.
        val drive = CloudLogin.signIn(CloudKind.GOOGLE_DRIVE).exceptionOrNull() as CloudException
        assertEquals(CloudException.Kind.NOT_CONFIGURED, drive.kind)
    }
}
