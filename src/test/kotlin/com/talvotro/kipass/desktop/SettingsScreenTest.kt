package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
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
        onNodeWithTag("language").performClick()
        onNodeWithText("German").performScrollTo().performClick()
        waitForIdle()

        assertEquals("dark", ThemeState.appearance)
        assertEquals("de", I18n.lang)
        assertEquals(listOf("dark", "300", "true", "de"), listOf(Prefs.appearance, "${Prefs.autoLockSeconds}", "${Prefs.backupBeforeSaving}", Prefs.language))
        Prefs.appearance = "system"; ThemeState.appearance = "system"
        Prefs.autoLockSeconds = 60; Prefs.backupBeforeSaving = false; I18n.setLanguage("")
    }
}
