package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The File menu's password generator and QR generator. */
@OptIn(ExperimentalTestApi::class)
class GeneratorScreensTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            // Each run gets a fresh home, so the stored values checked below come from this test
            // alone.
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
        }
    }

    @Test
    fun `a password has the chosen length and level, a passphrase the chosen language, and both are stored`() = runComposeUiTest {
        setContent { Column(Modifier.verticalScroll(rememberScrollState())) { GeneratorScreen() } }
        fun result() = onNodeWithTag("result").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")
        // SetProgress moves the slider straight to 12.
        onNodeWithTag("length").performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        // Complexity level 0 gives only digits, as the assertion below checks.
        onNodeWithTag("complexity:0").performClick()
        waitForIdle()
        val password = result()
        assertEquals(12, password.length)
        assertTrue(password.all { it.isDigit() }, password)
        // The strength rating shows up later than the result, so the test waits up to 5 s for it.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag("strength").fetchSemanticsNodes().isNotEmpty() }

        onNodeWithTag("mode:diceware").performClick()
        onNodeWithTag("diceware-language").performClick()
        onNodeWithTag("diceware-language:de").performClick()
        waitForIdle()
        val german = javaClass.getResourceAsStream("/wordlist_de.txt")!!.bufferedReader().readLines().toSet()
        // The passphrase words are joined with "-". Five words are expected.
        val words = result().split("-")
        assertEquals(5, words.size, result())
        assertTrue(words.all { it in german }, result())

        // The screen stored the chosen length, level and language.
        assertEquals(listOf("12", "0", "de"), listOf("${Prefs.generatorLength}", "${Prefs.generatorComplexity}", Prefs.generatorDicewareLang))
        // Overwrites the test's choices, so later reads of these Prefs in this home do not see
        // them.
        Prefs.generatorLength = 20; Prefs.generatorComplexity = 3; Prefs.generatorDicewareLang = "en"
    }

    @Test
    fun `typed text is shown as a QR code that reads back`() = runComposeUiTest {
        setContent { QrScreen() }
        // No QR image is shown while the text is empty.
        assertTrue(onAllNodesWithTag("qr-image").fetchSemanticsNodes().isEmpty())
        onNodeWithTag("qr-text").performTextInput("hello kipass")
        waitForIdle()
        val shown = onNodeWithTag("qr-image").captureToImage().toAwtImage()
        // The captured pixels are decoded, so the check covers what is actually drawn.
        assertEquals("hello kipass", QrEncoder.decode(shown))
    }
}
