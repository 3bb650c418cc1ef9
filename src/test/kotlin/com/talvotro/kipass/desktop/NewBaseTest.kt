package com.talvotro.kipass.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.allEntries
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** A new base from the menu, filled from an import, with the chosen cipher and KDF. */
@OptIn(ExperimentalTestApi::class)
class NewBaseTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            // Prefs and other stores under user.home go to a temporary directory, not the real
            // home.
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
        }
    }

    private val dir: File = Files.createTempDirectory("kipass-new").toFile()

    @AfterEach
    fun closeAll() = VaultSessions.lockAll()

    @Test
    fun `a new base is written with its import, cipher and KDF, and opens`() = runComposeUiTest {
        val csv = "\"Group\",\"Title\",\"Username\",\"Password\",\"URL\",\"Notes\"\n\"Root\",\"Mail\",\"bob\",\"s3cret\",\"https://mail.example\",\"\"\n"
        // The pending import is consumed by creating the base: it is null afterwards.
        val pending = mutableStateOf<Triple<ByteArray, String, String?>?>(Triple(csv.toByteArray(), "keepass_csv", null))
        var created: Vault? = null
        setContent { NewBaseScreen(pending) { created = it } }
        // The name has no extension; the base must appear as fresh.kdbx.
        val file = File(dir, "fresh")
        onNodeWithTag("path").performTextInput(file.path)
        onNodeWithTag("password").performTextInput("pw")
        // A repeat that does not match, so the first create is refused with a message.
        onNodeWithTag("repeat").performTextInput("px")
        onNodeWithTag("create").performClick()
        onNodeWithText("The two passwords differ.").assertExists()
        onNodeWithTag("repeat").performTextReplacement("pw")
        onNodeWithText("ChaCha20").performClick()
        onNodeWithText("AES-KDF").performClick()
        onNodeWithTag("create").performClick()
        // Creation completes asynchronously; the wait ends when the callback hands over the vault.
        waitUntil(timeoutMillis = 20_000) { created != null }

        // The ".kdbx" is added to the name; the file opens with the password alone.
        val saved = KdbxDatabase.load(File(dir, "fresh.kdbx").readBytes(), KdbxCredentials("pw".toCharArray()))
        assertEquals(KdbxDatabase.CipherOption.CHACHA20, saved.currentCipherOption)
        assertEquals(KdbxDatabase.KdfOption.AESKDF, saved.currentKdfOption)
        assertEquals("bob", saved.allEntries().single { it.title == "Mail" }.username)
        assertEquals(created, VaultSessions.vaults.single())
        assertEquals(null, pending.value)
    }
}
