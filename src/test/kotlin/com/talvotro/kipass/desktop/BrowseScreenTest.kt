package com.talvotro.kipass.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import org.junit.jupiter.api.Assumptions.assumeTrue
import androidx.compose.ui.test.MouseButton
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.getBoundsInRoot
import com.talvotro.kipass.kdbx.allEntries
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.CustomFieldType
import com.talvotro.kipass.kdbx.ItemTemplates
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The browse screen of an open base: groups, entries, sorting, search, drag, cut and paste, group deletion. */
@OptIn(ExperimentalTestApi::class)
class BrowseScreenTest {
    /**
     * Builds an in-memory base: Perso holds Mail and the subgroup Web with Forum, Work holds Jira,
     * and Bank sits in the root. The Vault's file is a fresh temp path and nothing is written to
     * it here.
     */
    private fun vault(): Vault {
        val db = KdbxDatabase.create("b", KdbxCredentials("pw".toCharArray()), kdf = KdbxDatabase.KdfOption.AESKDF)
        val perso = db.rootGroup.addGroup("Perso")
        perso.addGroup("Web").addEntry("Forum", "zed", "x")
        perso.addEntry("Mail", "bob", "s3cret")
        db.rootGroup.addGroup("Work").addEntry("Jira", "me", "y")
        db.rootGroup.addEntry("Bank", "al", "z")
        return Vault(File(Files.createTempDirectory("kb").toFile(), "b.kdbx"), db, KdbxCredentials("pw".toCharArray()))
    }


    @Test
    fun `groups filter the list, collapse hides subgroups and the sort follows Prefs`() = runComposeUiTest {
        // Prefs is global and outlives a test, so the sort is set here and the expected order
        // doesn't depend on what ran before.
        Prefs.sortField = "title"; Prefs.sortAscending = true
        val v = vault()
        setContent { BrowseScreen(v) {} }
        // With no group selected, every entry is listed, including Forum two levels down, sorted
        // by title.
        assertEquals(listOf("Bank", "Forum", "Jira", "Mail"), shownEntries(v.db, null).map { it.title })
        // Selecting Perso limits the list to Perso's entries, so Work's Jira has to vanish.
        onNodeWithTag("group:Perso").performClick()
        waitForIdle()
        assertEquals(1, onAllNodesWithText("Mail").fetchSemanticsNodes().size)
        assertEquals(0, onAllNodesWithText("Jira").fetchSemanticsNodes().size)
        // Collapsing takes Web out of the tree and is stored on the group itself, not only in the
        // screen.
        onNodeWithTag("toggle:Perso").performClick()
        waitForIdle()
        assertEquals(0, onAllNodesWithText("Web").fetchSemanticsNodes().size)
        assertEquals(false, v.db.rootGroup.subgroups.first { it.name == "Perso" }.isExpanded)
        // shownEntries reads the preference when called, so flipping it reverses the order without
        // recomposing.
        Prefs.sortAscending = false
        assertEquals(listOf("Mail", "Jira", "Forum", "Bank"), shownEntries(v.db, null).map { it.title })
        // Put back for later tests; a failed assertion above skips this line.
        Prefs.sortAscending = true
    }

    @Test
    fun `an entry dragged onto a group moves there`() = runComposeUiTest {
        val v = vault()
        setContent { BrowseScreen(v) {} }
        val work = onNodeWithTag("group:Work").getBoundsInRoot()
        val bank = onNodeWithTag("entry:Bank").getBoundsInRoot()
        // From the middle of the Bank row to the middle of the Work row, in steps as a mouse moves.
        val from = Offset((bank.left + bank.right).value / 2, (bank.top + bank.bottom).value / 2)
        val to = Offset((work.left + work.right).value / 2, (work.top + work.bottom).value / 2)
        // moveTo(center) is in the Bank node's own coordinates, the same point as `from` in root
        // coordinates.
        onNodeWithTag("entry:Bank").performMouseInput {
            moveTo(center)
            press()
            // Ten tenths add up to exactly to - from, so the release lands on the middle of the
            // Work row.
            for (i in 1..10) moveBy((to - from) / 10f)
            release()
        }
        waitForIdle()
        // A set, because only membership is checked: Work keeps Jira and gains Bank.
        assertEquals(setOf("Jira", "Bank"), v.db.rootGroup.subgroups.first { it.name == "Work" }.entries.map { it.title }.toSet())
    }

    @Test
    fun `deleting a group moves it to the recycle bin, and inside the bin deletes it for good`() = runComposeUiTest {
        val v = vault()
        setContent { BrowseScreen(v) {} }
        // The right click opens the row's context menu, and its Delete item is clicked.
        fun delete(group: String) {
            onNodeWithTag("group:$group").performMouseInput { moveTo(center); press(MouseButton.Secondary); release(MouseButton.Secondary) }
            onNodeWithText("Delete").performClick()
            waitForIdle()
        }
        // The first delete puts Work into the recycle bin, so the bin exists after it.
        delete("Work")
        val bin = v.db.getRecycleBin()!!
        assertEquals(listOf("Work"), bin.subgroups.map { it.name })
        // Work's tag now points at the copy inside the bin, so this delete removes it and its
        // entry for good.
        delete("Work")
        assertTrue(bin.subgroups.isEmpty())
        assertTrue(v.db.allEntries().none { it.title == "Jira" })
    }

    @Test
    fun `the search shortcut focuses the search field, which narrows the list until cleared`() = runComposeUiTest {
        val v = vault()
        setContent { BrowseScreen(v) {} }
        // Checks each title by tag in a fixed order, so the result follows this list and not the
        // screen.
        fun listed() = listOf("Bank", "Forum", "Jira", "Mail")
            .filter { onAllNodesWithTag("entry:$it").fetchSemanticsNodes().isNotEmpty() }
        // The chord goes to the entry list, not to the search field, which is what the focus check
        // below proves.
        onNodeWithTag("entries").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.F) } }
        onNodeWithTag("search").assertIsFocused()
        // A bare word matches the user name too, as a smart group's query does.
        onNodeWithTag("search").performTextInput("bob")
        waitForIdle()
        assertEquals(listOf("Mail"), listed())
        onNodeWithTag("search").performTextClearance()
        waitForIdle()
        assertEquals(listOf("Bank", "Forum", "Jira", "Mail"), listed())
    }

    @Test
    fun `an entry cut with the shortcut is pasted into the selected group, which the audit log lists`() =
        runComposeUiTest {
            // The audit log is shared across tests, so only the change from the count taken first
            // is checked.
            fun moves() = AuditLog.events().count { it.kind == AuditLog.MOVED && it.entry == "Bank" }
            val before = moves()
            val v = vault()
            setContent { BrowseScreen(v) {} }
            // An entry must be selected for the cut to have something to take.
            onNodeWithTag("entry:Bank").performClick()
            onNodeWithTag("entries").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.X) } }
            onNodeWithTag("group:Work").performClick()
            onNodeWithTag("entries").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
            waitForIdle()
            val work = v.db.rootGroup.subgroups.first { it.name == "Work" }
            assertEquals(setOf("Jira", "Bank"), work.entries.map { it.title }.toSet())
            // A paste changes the base, so it has to be marked as needing a save.
            assertTrue(v.savedDirty)
            assertEquals(before + 1, moves())
        }

    @Test
    fun `a group in the recycle bin is restored with its entries`() = runComposeUiTest {
        val v = vault()
        setContent { BrowseScreen(v) {} }
        fun menu(group: String, item: String) {
            onNodeWithTag("group:$group").performMouseInput {
                moveTo(center); press(MouseButton.Secondary); release(MouseButton.Secondary)
            }
            onNodeWithText(item).performClick()
            waitForIdle()
        }
        menu("Work", "Delete")
        assertEquals(listOf("Work"), v.db.getRecycleBin()!!.subgroups.map { it.name })
        menu("Work", "Restore")
        assertTrue(v.db.getRecycleBin()!!.subgroups.isEmpty())
        assertEquals(listOf("Jira"), v.db.rootGroup.subgroups.single { it.name == "Work" }.entries.map { it.title })
    }

    @Test
    fun `a new expiry date for an entry that already expires is applied`() = runComposeUiTest {
        val v = vault()
        val bank = v.db.allEntries().single { it.title == "Bank" }
        bank.expires = true
        // Midnight UTC on 2030-01-01; the field is found below by that exact text.
        bank.expiryMillis = LocalDate.parse("2030-01-01").atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        setContent { BrowseScreen(v) {} }
        onNodeWithTag("entry:Bank").performClick()
        onNodeWithText("2030-01-01").performTextReplacement("2031-06-30")
        // Apply can sit below the visible part of the entry pane, hence the scroll first.
        onNodeWithTag("apply").performScrollTo().performClick()
        // Read back in UTC, the zone it was written in, so the day can't shift by the local
        // offset.
        val day = Instant.ofEpochMilli(bank.expiryMillis!!).atZone(ZoneOffset.UTC).toLocalDate()
        assertEquals(LocalDate.parse("2031-06-30"), day)
    }

    @Test
    fun `the add menu makes a new entry from a typed template`() = runComposeUiTest {
        val v = vault()
        setContent { BrowseScreen(v) {} }
        onNodeWithTag("add").performClick()
        onNodeWithText("New Payment card").performClick()
        waitForIdle()
        val card = v.db.allEntries().single { it.title == "Payment card" }
        // The template's marker field is taken out, leaving exactly the six card fields.
        assertEquals(setOf("Cardholder", "Card Number", "Expiration", "Brand", "CVV", "PIN"), card.customFields.map { it.key }.toSet() - ItemTemplates.MARKER_KEY)
        assertTrue(card.customFields.single { it.key == "CVV" }.isProtected)
        assertEquals(CustomFieldType.MONTHYEAR, card.fieldDataType("Expiration"))
    }

    @Test
    fun `the copy shortcut puts the password on the clipboard and clears it, not from a text field`() =
        runComposeUiTest {
            // Without an X display there is no system clipboard to read, so the test is skipped,
            // not failed.
            assumeTrue(System.getenv("DISPLAY") != null, "needs an X display")
            // A 1 s clear delay, and the 2.5 s sleep below leaves room for it to fire.
            Prefs.clipboardClearSeconds = 1
            val v = vault()
            setContent { BrowseScreen(v) {} }
            onNodeWithTag("entry:Mail").performClick()
            onNodeWithTag("entries").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
            val clipboard = Toolkit.getDefaultToolkit().systemClipboard
            assertEquals("s3cret", clipboard.getData(DataFlavor.stringFlavor))
            Thread.sleep(2500)
            // Cleared means an empty string on the clipboard, not the old password.
            assertEquals("", clipboard.getData(DataFlavor.stringFlavor))
            // Put back only when everything above passed.
            Prefs.clipboardClearSeconds = 30
            // In the entry pane's user name field the chord is the field's own.
            onNodeWithTag("edit-username").performClick()
            onNodeWithTag("edit-username").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
            waitForIdle()
            // Only checks that the field's own copy doesn't put the password there.
            assertTrue(clipboard.getData(DataFlavor.stringFlavor) != "s3cret")
        }
}
