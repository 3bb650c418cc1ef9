package com.talvotro.kipass.desktop

import androidx.compose.runtime.mutableStateOf
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.KdbxTime
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.w3c.dom.Element

/**
 * Password health, the breach check, the e-mail alias and website icons, the last three against
 * the stand-ins of stubs/ (stubs/web-stubs.sh start; the class fails without their truststore, and a
 * test is skipped when its stand-in cannot be reached there).
 */
class HealthTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
            trustStubs()
        }

        /**
         * The stand-ins' certificate (in the truststore stubs/web-stubs.sh made) is trusted besides
         * whatever this JVM trusts already (its default or -Djavax.net.ssl.trustStore).
         */
        private fun trustStubs() {
            val file = File(System.getenv("WEB_STUBS_DIR") ?: "/tmp/kipass-web-stubs", "truststore.p12")
            assertTrue(file.isFile, "no $file: the web stand-ins are not running (stubs/web-stubs.sh start)")
            val stubs = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "changeit".toCharArray()) } }
            fun managerOf(ks: KeyStore?) = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(ks) }.trustManagers.filterIsInstance<X509TrustManager>().first()
            val managers = listOf(managerOf(null), managerOf(stubs))
            val either = object : X509TrustManager {
                // Client certificates are checked against the default trust only.
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = managers.first().checkClientTrusted(chain, authType)
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    // A server chain passes if any one manager accepts it. Only when all of them
                    // refuse is the last failure thrown.
                    val failures = managers.mapNotNull { m -> runCatching { m.checkServerTrusted(chain, authType) }.exceptionOrNull() }
                    if (failures.size == managers.size) throw failures.last()
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = managers.flatMap { it.acceptedIssuers.asList() }.toTypedArray()
            }
            val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(either), null) }
            SSLContext.setDefault(ctx)
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
        }

        /** The stand-in answers for [host] only when the name points at this machine and its port is open. */
        private fun assumeStub(host: String) {
            val addr = runCatching { InetAddress.getByName(host) }.getOrNull()
            // The host must resolve to loopback, so no request reaches the real service.
            assumeTrue(addr?.isLoopbackAddress == true, "$host does not point at a stand-in here (stubs/web-stubs.sh start)")
            assumeTrue(runCatching { Socket().use { it.connect(InetSocketAddress(addr, 443), 2000) } }.isSuccess, "no stand-in on $host:443")
        }
    }

    private fun creds() = KdbxCredentials("pw".toCharArray())
    private fun base(name: String) = KdbxDatabase.create(name, creds(), kdf = KdbxDatabase.KdfOption.AESKDF)
    private fun titles(list: List<KdbxEntry>) = list.map { it.title }.toSet()

    @Test
    fun `the health view counts weak, reused and old passwords and what expires`() {
        val db = base("health")
        val root = db.rootGroup
        root.addEntry("Weak", "u", "abc")
        root.addEntry("Shared A", "u", "Correct-Horse-Battery-9!x")
        root.addEntry("Shared B", "v", "Correct-Horse-Battery-9!x")
        val old = root.addEntry("Old", "u", "Tr0ub4dour&3-Quantum-Lynx")
        root.addEntry("Fine", "u", "V9!qL#2zWm@8rTy5")
        root.addEntry("Intranet", "u", "k3#Rw!9vZp@Lm2Qx").url = "http://intranet.example.test/"
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        (old.element.getElementsByTagName("LastModificationTime").item(0) as Element).textContent = KdbxTime.encodeMillis(now - 400 * day)
        root.addEntry("Passport").apply { expires = true; expiryMillis = now - day }
        root.addEntry("Card").apply { expires = true; expiryMillis = now + 10 * day }
        // The binned entry's weak password must not count anywhere, so "Weak" stays the only weak
        // entry.
        db.moveToRecycleBin(root.addEntry("Binned", "u", "abc"))

        val h = healthOf(db)
        assertEquals(setOf("Weak"), titles(h.weak))
        assertEquals(listOf(setOf("Shared A", "Shared B")), h.reused.map { titles(it) })
        assertEquals(setOf("Old"), titles(h.old))
        assertEquals(setOf("Intranet"), titles(h.insecure))
        assertEquals(setOf("Passport"), titles(h.expired))
        assertEquals(setOf("Card"), titles(h.expiringSoon))
        // The six are the entries with a password outside the recycle bin; "Passport" and "Card"
        // have none.
        assertEquals(6, h.total)
        // Only "Fine" of the six entries with a password is neither weak, reused, old nor on an http URL.
        assertEquals(100 / 6, h.score)
        // One expired entry ("Passport") and one expiring soon ("Card").
        assertEquals(1 to 1, expirySummary(db))
        // A score of 100 gets the level-4 label.
        assertEquals(tr("password_strength_4"), secLabel(100))
    }

    @Test
    fun `the breach check flags exactly the passwords in the stand-in's list`() = runBlocking {
        assumeStub("api.pwnedpasswords.com")
        val listed = File(System.getenv("HIBP_STUB_HASHES") ?: "stubs/hibp/breached.txt").readLines()
            .map { it.substringBefore("#").substringBefore(":").trim().uppercase() }.filter { it.length == 40 }.toSet()
        fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02X".format(it) }
        val db = base("breach")
        // The last two are meant to be absent from the list, so the check must tell listed from
        // unlisted.
        val passwords = listOf("password", "hunter2", "letmein", "Unlisted-${System.nanoTime()}-pw", "qZ7!unlisted-too")
        passwords.forEachIndexed { i, p -> db.rootGroup.addEntry("E$i", "u", p) }
        val expected = db.rootGroup.entries.filter { sha1(it.password) in listed }
        // At least two listed passwords are needed, or the check below would say little.
        assertTrue(expected.size >= 2, "the stand-in's list holds none of the test's common passwords")
        val compromised = mutableStateOf<List<KdbxEntry>>(emptyList())
        val checking = mutableStateOf(true)
        checkCompromised(auditedEntries(db), compromised, checking)
        assertEquals(titles(expected), titles(compromised.value))
        // The checking flag is cleared when the check finishes.
        assertFalse(checking.value)
    }

    @Test
    fun `a new alias comes from the alias API each time and a bad key gives the error`() = runBlocking {
        assertEquals("mail.example.com", hostnameOf("https://mail.example.com/login?x=1"))
        assertEquals("example.com", hostnameOf("example.com"))
        assumeStub("app.simplelogin.io")
        val busy = mutableStateOf(true)
        val username = mutableStateOf("")
        val message = mutableStateOf("")
        try {
            SimpleLogin.setApiKey(System.getenv("ALIAS_STUB_KEYS")?.split(" ")?.first() ?: "kipass-alias-test-key")
            createSimpleLoginAlias(mutableStateOf("Mail"), mutableStateOf("https://mail.example.com/login"), busy, username, message)
            val first = username.value
            assertTrue("@" in first, "no alias: '${message.value}'")
            assertFalse(busy.value)
            createSimpleLoginAlias(mutableStateOf("Mail"), mutableStateOf("https://mail.example.com/login"), busy, username, message)
            // Every call asks for a new alias, so the two differ.
            assertNotEquals(first, username.value)

            SimpleLogin.setApiKey("not-the-key")
            username.value = "kept"
            // With a bad key, the username keeps its value and the message shows the error.
            createSimpleLoginAlias(mutableStateOf("Mail"), mutableStateOf(""), busy, username, message)
            assertEquals("kept", username.value)
            assertEquals(tr("simplelogin_error"), message.value)
        } finally {
            // Cleared even after a failure, so the key does not stay stored for other tests.
            SimpleLogin.clearApiKey()
        }
    }

    @Test
    fun `the icon of the stand-in site becomes the entry's icon, and the batch pass fills every entry`() = runBlocking {
        val python = listOf("python3", "python").firstOrNull { cmd -> runCatching { ProcessBuilder(cmd, "--version").start().waitFor() == 0 }.getOrDefault(false) }
        assumeTrue(python != null, "no python3 for the stand-in site")
        val site = ProcessBuilder(python, "stubs/favsite/stub.py", "--port", "0").redirectErrorStream(true).start()
        try {
            val port = site.inputStream.bufferedReader().readLine()?.let { Regex(":(\\d+)/").find(it)?.groupValues?.get(1) }
            assumeTrue(port != null, "the stand-in site did not start")
            // Both switches are needed before icons are fetched; both are turned off again in the
            // finally block.
            Prefs.internetEnabled = true
            Prefs.faviconEnabled = true
            val db = base("icons")
            val one = db.rootGroup.addEntry("One")
            val url = "http://127.0.0.1:$port/login"
            val fetching = mutableStateOf(true)
            val rev = mutableStateOf(0)
            attachFavicon(db, one, mutableStateOf(url), rev, fetching)
            assertEquals(1, rev.value)
            assertFalse(fetching.value)
            val icon = ImageIO.read(one.customIconData!!.inputStream())
            // The stand-in's /favicon.ico is 16×16, orange with a white diagonal.
            assertEquals(16 to 16, icon.width to icon.height)
            // Alpha is masked off, so only the colour is compared.
            assertEquals(0xF08214, icon.getRGB(0, 15) and 0xFFFFFF)

            val all = base("batch")
            val entries = (1..3).map { all.rootGroup.addEntry("E$it").apply { this.url = "http://127.0.0.1:$port/p$it" } }
            // An entry without an address is not counted, so the total stays 3.
            all.rootGroup.addEntry("No address")
            val running = mutableStateOf(false)
            val done = mutableStateOf(0)
            val total = mutableStateOf(0)
            var updated = false
            updateFavicons(all, { updated = true }, running, done, total)
            assertTrue(updated)
            assertEquals(3 to 3, done.value to total.value)
            assertTrue(entries.all { it.customIconData != null })
        } finally {
            Prefs.internetEnabled = false
            Prefs.faviconEnabled = false
            site.destroy()
            site.waitFor(5, TimeUnit.SECONDS)
        }
    }
}
