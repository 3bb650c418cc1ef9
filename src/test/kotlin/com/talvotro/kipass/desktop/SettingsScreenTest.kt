package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.allEntries
import java.io.File
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Settings store each change in prefs.json and apply it at once. */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
        }
    }

    @Test
    fun `appearance, a number, a switch and the language are stored and applied`() = runComposeUiTest {
        setContent { Column(Modifier.verticalScroll(rememberScrollState())) { SettingsScreen() } }
        onNodeWithTag("appearance:dark").performClick()
        onNodeWithTag("number:" + tr("pref_auto_lock")).performTextClearance()
        onNodeWithTag("number:" + tr("pref_auto_lock")).performTextInput("300")
        onNodeWithTag("switch:" + tr("pref_backup_before_saving")).performScrollTo().performClick()
        onNodeWithTag("language").performScrollTo().performClick()
        onNodeWithText("German").performScrollTo().performClick()
        waitForIdle()

        assertEquals("dark", ThemeState.appearance)
        assertEquals("de", I18n.lang)
        assertEquals(listOf("dark", "300", "true", "de"), listOf(Prefs.appearance, "${Prefs.autoLockSeconds}", "${Prefs.backupBeforeSaving}", Prefs.language))
        Prefs.appearance = "system"; ThemeState.appearance = "system"
        Prefs.autoLockSeconds = 60; Prefs.backupBeforeSaving = false; I18n.setLanguage("")
    }

    @Test
    fun `a rebound shortcut is stored and then acts in the browse screen`() = runComposeUiTest {
        KeyboardShortcuts.install(Prefs.keyboardShortcuts) { Prefs.keyboardShortcuts = it }
        val db = KdbxDatabase.create("k", KdbxCredentials("pw".toCharArray()), kdf = KdbxDatabase.KdfOption.AESKDF)
        db.rootGroup.addEntry("Mail", "bob", "x")
        val v = Vault(File(Files.createTempDirectory("kb").toFile(), "k.kdbx"), db, KdbxCredentials("pw".toCharArray()))
        var settings by mutableStateOf(true)
        setContent {
            if (settings) Column(Modifier.verticalScroll(rememberScrollState())) { SettingsScreen() }
            else BrowseScreen(v) {}
        }
        onNodeWithTag("rebind:newEntry").performScrollTo().performClick()
        waitForIdle()
        onNodeWithTag("capture").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.E) } }
        waitForIdle()
        assertEquals("Ctrl+E", onNodeWithTag("chord:newEntry").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString())
        assertTrue("newEntry=E" in Prefs.keyboardShortcuts)

        settings = false
        waitForIdle()
        onNodeWithTag("entry:Mail").performClick()
        onNodeWithTag("entries").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.E) } }
        waitForIdle()
        assertEquals(2, db.allEntries().size)
        KeyboardShortcuts.resetAll()
    }

    @Test
    fun `the quick-access chord is captured as modifiers then key and stored`() = runComposeUiTest {
        setContent { Column(Modifier.verticalScroll(rememberScrollState())) { SettingsScreen(vault = null) } }
        onNodeWithTag("quick-access-rebind").performScrollTo().performClick()
        waitForIdle()
        onNodeWithTag("quick-access-capture").performKeyInput { withKeyDown(Key.ShiftLeft) { withKeyDown(Key.CtrlLeft) { pressKey(Key.K) } } }
        waitForIdle()

        assertEquals("CTRL+SHIFT+K", Prefs.quickAccessChord)
        assertEquals("CTRL+SHIFT+K", onNodeWithTag("quick-access-chord").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString())
        Prefs.quickAccessChord = "CTRL+SHIFT+SPACE"
    }

    @Test
    fun `the chosen app icon is stored and is the one the windows and the tray follow`() = runComposeUiTest {
        setContent { Column(Modifier.verticalScroll(rememberScrollState())) { SettingsScreen(vault = null) } }
        onNodeWithTag("appicon:forest").performScrollTo().performClick()
        waitForIdle()

        assertEquals(listOf("forest", "forest"), listOf(Prefs.appIconName, AppIconState.key))
        AppIconState.choose("")
    }
}
