package com.talvotro.kipass.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil
import org.bouncycastle.crypto.util.OpenSSHPublicKeyUtil
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

private fun entry(title: String, user: String, pass: String): KdbxEntry =
    KdbxDatabase.create("t", KdbxCredentials("pw".toCharArray()), kdf = KdbxDatabase.KdfOption.AESKDF).rootGroup.addEntry(title, user, pass)

/** An entry holding [pem] as its SSH key (the SSH key template's fields), with the comment "kipass-test". */
private fun sshEntry(pem: String): KdbxEntry = entry("Server", "git", "").apply {
    setStringField("Private Key", pem, true)
    setStringField("Comment", "kipass-test", false)
}

/** Auto-type's placeholders, the quick-access pick and its clipboard clear, and an entry's SSH key in the agent. */
@OptIn(ExperimentalTestApi::class)
class TypingTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            // Prefs live under user.home; the tests get their own.
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
        }
    }

    private val dir: File = Files.createTempDirectory("kipass-typing").toFile()

    /** A new ed25519 key pair, its private key in OpenSSH's file format. */
    private val ed25519 = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(SecureRandom())) }.generateKeyPair()
    private val pem = "-----BEGIN OPENSSH PRIVATE KEY-----\n" +
        Base64.getMimeEncoder(70, "\n".toByteArray()).encodeToString(OpenSSHPrivateKeyUtil.encodePrivateKey(ed25519.private)) +
        "\n-----END OPENSSH PRIVATE KEY-----\n"

    @Test
    fun `auto-type runs the entry's AutoType field or USERNAME TAB PASSWORD ENTER, placeholder by placeholder`() {
        val e = entry("Mail", "bob", "s3cret")
        assertEquals("{USERNAME}{TAB}{PASSWORD}{ENTER}", AutoType.sequence(e))
        assertEquals(listOf("{USERNAME}", "{TAB}", "{PASSWORD}", "{ENTER}"), AutoType.tokenize(AutoType.sequence(e)))
        e.setStringField("AutoType", "{USERNAME}{TAB}{TOTP}{Delay 250}x{y", false)
        assertEquals(listOf("{USERNAME}", "{TAB}", "{TOTP}", "{Delay 250}", "x{y"), AutoType.tokenize(AutoType.sequence(e)))
    }

    @Test
    fun `a quick-access pick copies the password and the clipboard is cleared after the delay`() = runComposeUiTest {
        assumeTrue(System.getenv("DISPLAY") != null, "needs an X display")
        Prefs.clipboardClearSeconds = 1
        startQuickAccess()
        QuickAccess.entries = listOf(entry("Mail", "bob", "s3cret"))
        QuickAccess.visible = true
        setContent { QuickAccessPalette() }
        onNodeWithText("Copy password").performClick()
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        assertEquals("s3cret", clipboard.getData(DataFlavor.stringFlavor))
        assertFalse(QuickAccess.visible)
        Thread.sleep(2500)
        assertEquals("", clipboard.getData(DataFlavor.stringFlavor))
        Prefs.clipboardClearSeconds = 30
    }

    @Test
    fun `an ed25519 key in an entry gives the SSH public key blob and the agent's add-identity body`() {
        val key = SSHKey.of(null, sshEntry(pem))!!
        assertContentEquals(OpenSSHPublicKeyUtil.encodePublicKey(ed25519.public), key.publicKeyBlob)
        // SSH_AGENTC_ADD_IDENTITY for ed25519: the key type, the public key, the private key (seed
        // then public key) and the comment, each as an SSH string (uint32 length, then the bytes).
        val pub = (ed25519.public as Ed25519PublicKeyParameters).encoded
        val expected = SSHWireWriter().apply {
            writeData("ssh-ed25519".toByteArray()); writeData(pub)
            writeData((ed25519.private as Ed25519PrivateKeyParameters).encoded + pub); writeData("kipass-test".toByteArray())
        }.data
        assertContentEquals(expected, key.addIdentityPayload)
        assertNull(SSHKey.of(null, entry("Plain", "bob", "x")))
    }

    @Test
    fun `the entry's key is added to a running ssh-agent, listed, and removed`() {
        val sock = File(dir, "agent.sock")
        val agent = runCatching { ProcessBuilder("ssh-agent", "-D", "-a", sock.path).redirectErrorStream(true).start() }.getOrNull()
        assumeTrue(agent != null, "needs Debian's ssh-agent")
        try {
            repeat(50) { if (!sock.exists()) Thread.sleep(100) }
            val pemFile = File(dir, "id_ed25519").apply { writeText(pem) }
            // SSHAgentClient reads SSH_AUTH_SOCK, which only a new process can be given.
            fun run(vararg cmd: String): Pair<Int, String> {
                val p = ProcessBuilder(*cmd).redirectErrorStream(true).apply { environment()["SSH_AUTH_SOCK"] = sock.path }.start()
                val out = p.inputStream.bufferedReader().readText()
                p.waitFor(60, TimeUnit.SECONDS)
                return p.exitValue() to out
            }
            val java = File(System.getProperty("java.home"), "bin/java").path
            val child = arrayOf(java, "-cp", System.getProperty("java.class.path"), SshAgentChild::class.java.name)
            assertEquals(0, run(*child, "add", pemFile.path).first)
            val blob = Base64.getEncoder().encodeToString(OpenSSHPublicKeyUtil.encodePublicKey(ed25519.public))
            assertContains(run("ssh-add", "-L").second, "ssh-ed25519 $blob kipass-test")
            assertEquals(0, run(*child, "remove", pemFile.path).first)
            assertContains(run("ssh-add", "-l").second, "no identities")
        } finally {
            agent!!.destroy()
        }
    }
}

/**
 * Run by the agent test in its own JVM, whose SSH_AUTH_SOCK names the test's agent: `add` or
 * `remove` the key of the entry holding the key file given, as the entry pane's switch does.
 */
object SshAgentChild {
    @JvmStatic
    fun main(args: Array<String>) {
        val key = SSHKey.of(null, sshEntry(File(args[1]).readText()))!!
        syncSshKey(key, mutableStateOf(args[0] == "remove")).getOrThrow()
    }
}
