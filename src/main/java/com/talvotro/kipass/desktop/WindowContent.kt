package com.talvotro.kipass.desktop

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar

/**
 * The body of a single app window: wires the focus listener, applies the
 * theme + accent, and lays out the menu bar and the window content.
 */
class WindowContent(
    private val winId: Int,
    private val windows: SnapshotStateList<Int>,
    private val nextWindowId: MutableState<Int>,
) {
    @Composable
    fun Content(window: FrameWindowScope) {
        // The first window also counts as focused while no other app window
        // holds the focus.
        val isFocused = FocusedWindow.id == winId ||
            windows.firstOrNull()?.let { it == winId && FocusedWindow.id !in windows } ?: false
        // Keyed on winId, so the listener is added once per window id and removed and re-added
        // only if the id changes.
        DisposableEffect(winId) {
            val listener =
                FocusListener(winId).also { window.window.addWindowFocusListener(it) }
            // Returning this ties listener removal to the same window and listener instance that
            // were added.
            WindowFocusDisposable(window, listener)
        }
        // The kipass.pane system property (prefs|help|firststeps) opens the
        // matching dialog on first composition.
        var showPreferences by remember { mutableStateOf(System.getProperty("kipass.pane") == "prefs") }
        // Each flag reads the property only once, inside remember; later changes to the property
        // do not reopen a dialog.
        var showHelp by remember { mutableStateOf(System.getProperty("kipass.pane") == "help") }
        var showFirstSteps by remember { mutableStateOf(System.getProperty("kipass.pane") == "firststeps") }
        // Apply the anti-screenshot flag when the window content is first
        // composed, and again whenever ScreenCaptureProtectionState.enabled
        // flips.
        val protect = ScreenCaptureProtectionState.enabled
        // Keyed on protect, so the effect runs on first composition and reruns only when the
        // enabled value changes.
        LaunchedEffect(protect) {
            applyScreenCaptureProtection(window)
        }
        // In disguise mode the regular app MenuBar is omitted.
        if (!CamouflageState.active) {
            window.MenuBar {
                MenuBarItems(
                    windows = windows,
                    nextWindowId = nextWindowId,
                    onOpenPreferences = { showPreferences = true },
                    onOpenHelp = { showHelp = true },
                    onOpenFirstSteps = { showFirstSteps = true },
                )
            }
        }
        // Accent theming: when the user has picked a custom accent, override
        // primary and secondary on the active scheme. When accent is null
        // (default), the plain Material 3 palette stays in play.
        val isDark = when (ThemeState.appearance) {
            "dark" -> true
            "light" -> false
            else -> isSystemDark()
        }
        // Built fresh on each recomposition, so an appearance change takes effect immediately.
        val baseScheme = if (isDark) darkColorScheme() else lightColorScheme()
        val accent = ThemeState.accent
        // Only primary and secondary are replaced; every other scheme colour stays as in the base
        // palette.
        val scheme = if (accent != null) {
            baseScheme.copy(primary = accent, secondary = accent)
        } else {
            baseScheme
        }
        // Pin this window's layout direction to the active language.
        // Re-derived on every recompose so a locale flip takes effect via
        // recomposition.
        val layoutDir = if (I18n.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
        // Everything inside WindowBody, dialogs included, inherits this direction rather than the
        // system default.
        CompositionLocalProvider(LocalLayoutDirection provides layoutDir) {
            WindowBody(
                scheme = scheme,
                isFocused = isFocused,
                showPreferences = showPreferences,
                showHelp = showHelp,
                showFirstSteps = showFirstSteps,
                onClosePanes = { showPreferences = false; showHelp = false; showFirstSteps = false },
                onOpenPreferences = { showPreferences = true },
            )
        }
    }
}
