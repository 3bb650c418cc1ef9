package com.talvotro.kipass.desktop

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.awt.Dialog
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The desktop window's open screen, lock and start, through the program's own composables. */
@OptIn(ExperimentalTestApi::class)
class DesktopWindowTest {
    companion object {
        /**
         * Created once per class and also handed to the child process in the last test.
         */
        private val home: File = Files.createTempDirectory("kipass-home").toFile()

        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            // Prefs and Recents live under user.home; the tests get their own.
            System.setProperty("user.home", home.path)
        }
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own directory.
     */
    private val dir: File = Files.createTempDirectory("kipass-bases").toFile()

    @AfterEach
    fun closeAll() {
        VaultSessions.lockAll()
        // Undoes what single tests change: the 1 s auto-lock and the veil.
        Prefs.autoLockSeconds = 60
        PrivacyVeilState.veiled = false
    }

    /**
     * A null password gives a base that opens with the key file alone.
     */
    private fun base(name: String, password: String?, keyFile: ByteArray? = null): File {
        val db = KdbxDatabase.create(name, KdbxCredentials(password?.toCharArray(), keyFile), kdf = KdbxDatabase.KdfOption.AESKDF)
        db.rootGroup.addEntry("Mail", "bob", "s3cret")
        return File(dir, "$name.kdbx").also { it.writeBytes(db.serialize()) }
    }

    private fun ComposeUiTest.window(file: File) {
        // Set before setContent so the open screen starts with this file chosen.
        StartupOpen.file = file
        setContent { WindowBody(lightColorScheme(), true, false, false, false, onClosePanes = {}) }
    }

    private fun ComposeUiTest.unlockWith(password: String) {
        onNodeWithTag("password").performTextInput(password)
        onNodeWithTag("unlock").performClick()
    }

    /**
     * A substring match, with 20 s for the key derivation and the load.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a wrong password is refused on screen, the right one opens the base`() = runComposeUiTest {
        val file = base("main", "pw")
        window(file)
        unlockWith("wrong")
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithTag("error").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("error").assertTextContains("Wrong password", substring = true)
        assertTrue(VaultSessions.vaults.isEmpty())

        // Without clearing, the typed text would be "wrongpw".
        onNodeWithTag("password").performTextClearance()
        unlockWith("pw")
        waitForText("Mail")
        // The vault's file is absolute, and the base goes to the top of Recents.
        assertEquals(listOf(file.absoluteFile), VaultSessions.vaults.map { it.file })
        assertEquals(file.absolutePath, Recents.all().first().path)
    }

    @Test
    fun `unlocking a base also opens the bases its AutoOpen group links`() = runComposeUiTest {
        val child = base("child", "childpw")
        val parentDb = KdbxDatabase.create("parent", KdbxCredentials("pw".toCharArray()), kdf = KdbxDatabase.KdfOption.AESKDF)
        // {DB_DIR} resolves to the parent's folder, where child.kdbx was written; the entry's
        // password opens it.
        parentDb.rootGroup.addGroup("AutoOpen").addEntry("Child", "", "childpw").url = "{DB_DIR}/child.kdbx"
        val parent = File(dir, "parent.kdbx").also { it.writeBytes(parentDb.serialize()) }
        window(parent)
        unlockWith("pw")
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("child").fetchSemanticsNodes().isNotEmpty() }
        // Parent first, then the base it opened.
        assertEquals(listOf(parent.absoluteFile, child.absoluteFile), VaultSessions.vaults.map { it.file })
    }

    @Test
    fun `a base with a key file only opens with that key file`() = runComposeUiTest {
        // 64 bytes of fixed content; the same bytes go to key.bin below.
        val key = ByteArray(64) { (it * 7).toByte() }
        val file = base("keyonly", null, key)
        val keyFile = File(dir, "key.bin").also { it.writeBytes(key) }
        window(file)
        // A password against a key-file-only base must be refused.
        unlockWith("pw")
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithTag("error").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("error").assertTextContains("Wrong password or key file", substring = true)
        assertTrue(VaultSessions.vaults.isEmpty())

        // Password cleared, so only the key file is offered.
        onNodeWithTag("password").performTextClearance()
        onNodeWithTag("keyfile").performTextInput(keyFile.path)
        onNodeWithTag("unlock").performClick()
        waitForText("Mail")
    }

    @Test
    fun `lock and auto-lock return to the open screen with the base chosen`() = runComposeUiTest {
        val file = base("locked", "pw")
        window(file)
        unlockWith("pw")
        waitForText("Mail")
        onNodeWithTag("lock").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag("password").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("path").assertTextContains(file.path)
        assertTrue(VaultSessions.vaults.isEmpty())

        // Applies to the next unlock; the open screen must come back within 10 s.
        Prefs.autoLockSeconds = 1
        unlockWith("pw")
        waitForText("Mail")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("password").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(VaultSessions.vaults.isEmpty())
    }

    @Test
    fun `the veil coming down under a resting pointer leaves the idle time as it was`() = runComposeUiTest {
        window(base("veiled", "pw"))
        unlockWith("pw")
        waitForText("Mail")
        // The pointer rests over the window before the veil appears, and the activity time is read
        // after that move.
        onRoot().performMouseInput { moveTo(center) }
        waitForIdle()
        val last = VaultSessions.lastActivity.value
        runOnIdle { PrivacyVeilState.veiled = true }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag("veil").fetchSemanticsNodes().isNotEmpty() }
        waitForIdle()
        // The veil appearing under the pointer must not count as activity.
        assertEquals(last, VaultSessions.lastActivity.value)
    }

    @Test
    fun `pointer input in a pane window restarts the idle time`() = runComposeUiTest {
        // Unlike window(), the third flag is true; the test relies on that putting up the settings
        // pane as its own dialog.
        setContent { WindowBody(lightColorScheme(), true, true, false, false, onClosePanes = {}) }
        var pane: Dialog? = null
        waitUntil(timeoutMillis = 20_000) {
            pane = Dialog.getWindows().filterIsInstance<Dialog>()
                .firstOrNull { it.isShowing && it.title == tr("settings_menu") }
            pane != null
        }
        // Zeroed, so any later value above 0 shows the move was counted.
        VaultSessions.lastActivity.value = 0L
        // The move goes to the pane's own AWT component, as the window system would hand it over.
        val settings = pane!!
        val (x, y) = settings.width / 2 to settings.height / 2
        // The deepest AWT component at the dialog's middle, with the point converted into its
        // coordinates.
        val body = SwingUtilities.getDeepestComponentAt(settings, x, y)
        val at = SwingUtilities.convertPoint(settings, x, y, body)
        // Dispatched on the AWT event thread and waited for.
        SwingUtilities.invokeAndWait {
            body.dispatchEvent(MouseEvent(body, MouseEvent.MOUSE_MOVED, 0L, 0, at.x, at.y, 0, false))
        }
        waitUntil(timeoutMillis = 10_000) { VaultSessions.lastActivity.value > 0L }
    }

    @Test
    fun `the program starts with its window, menu and the pane named by kipass_pane`() {
        assumeTrue(System.getenv("DISPLAY") != null, "needs an X display")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Same JVM and classpath, with the shared home; kipass.pane=help asks for the Help pane at
        // start.
        val p = ProcessBuilder(
            java, "-Duser.home=${home.path}", "-Dkipass.pane=help", "-cp", System.getProperty("java.class.path"),
            "com.talvotro.kipass.desktop.DesktopMainKt",
        ).redirectErrorStream(true).redirectOutput(File(dir, "app.log")).start()
        try {
            var titles = ""
            val end = System.currentTimeMillis() + 30_000
            // Polls the X window tree every 500 ms, for up to 30 s, until both quoted titles show.
            while (System.currentTimeMillis() < end && !("\"Help\"" in titles && "\"Kipass\"" in titles)) {
                Thread.sleep(500)
                titles = ProcessBuilder("xwininfo", "-root", "-tree").start().inputStream.bufferedReader().readText()
            }
            assertContains(titles, "\"Kipass\"")
            assertContains(titles, "\"Help\"")
            // The program is still running after showing its windows.
            assertTrue(p.isAlive)
        } finally {
            // Stopped and waited for up to 10 s so it doesn't outlive the test.
            p.destroy()
            p.waitFor(10, TimeUnit.SECONDS)
        }
    }
}
