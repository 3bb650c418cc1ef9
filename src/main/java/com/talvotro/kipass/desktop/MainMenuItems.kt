package com.talvotro.kipass.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.window.MenuBarScope
import androidx.compose.ui.window.MenuScope

/** The window's menu bar: the app menu below, then Help. */
@Composable
fun MenuBarScope.MenuBarItems(
    windows: SnapshotStateList<Int>,
    nextWindowId: MutableState<Int>,
    onOpenPreferences: () -> Unit,
    onOpenHelp: () -> Unit,
    onOpenFirstSteps: () -> Unit,
) {
    Menu(tr("menu_file")) { MainMenuItems(windows, nextWindowId, onOpenPreferences).invoke(this) }
    Menu(tr("menu_help")) {
        Item(tr("help")) { onOpenHelp() }
        Item(tr("first_steps")) { onOpenFirstSteps() }
    }
}

private class MainMenuItems(
    private val windows: SnapshotStateList<Int>,
    private val nextWindowId: MutableState<Int>,
    private val onOpenPreferences: () -> Unit,
) {

    @Composable
    fun invoke(menu: MenuScope) {
            menu.Item(text = tr("new_window")) {
                // The id is read before the increment, so each new window gets a distinct id and
                // the counter always stays one past the last one handed out.
                windows.add(nextWindowId.value); nextWindowId.value += 1
            }
            menu.Separator()
            menu.Item(text = tr("open_database")) {
                // Avec une base déjà ouverte, on en ouvre une autre ; sinon, la base initiale.
                if (TrayBridge.hasBase) TrayBridge.onOpenAnother() else TrayBridge.openDatabase()
            }
            // The item stays visible but greyed out while the internet read-write preference is
            // off; reading [Prefs.revision] redraws it as soon as the preference changes.
            Prefs.revision.intValue
            menu.Item(
                text = tr("cloud_open"),
                enabled = com.talvotro.kipass.desktop.Prefs.internetDbReadWrite
            ) {
                // With no cloud handler set, the click does nothing.
                TrayBridge.onCloud?.invoke()
            }
            menu.Item(text = tr("new_base_title")) { TrayBridge.onNewBase() }
            menu.Menu(text = tr("import_from")) {
                Item(tr("import_kdbx")) { TrayBridge.onImportNew("kdbx") }
                Item(tr("import_kpx")) { TrayBridge.onImportNew("kpx") }
                Item(tr("import_keepass_csv")) { TrayBridge.onImportNew("keepass_csv") }
                Item(tr("import_bitwarden")) { TrayBridge.onImportNew("bitwarden") }
                Item(tr("import_1password")) { TrayBridge.onImportNew("1password") }
            }
            menu.Item(text = tr("generate_password")) { TrayBridge.onGenerate() }
            menu.Item(text = tr("qr_generator")) { TrayBridge.onGenerateQr() }
            menu.Item(text = tr("shamir_title")) { TrayBridge.onShamirAtelier() }
            menu.Separator()
            menu.Item(text = tr("settings_menu")) {
                // Opening preferences closes help and first steps, so at most one of the three
                // panels is shown at a time.
                onOpenPreferences()
            }
            // Everything below is built only while a base is open; when hasBase changes, the
            // composable is called again and these items appear or vanish.
            if (TrayBridge.hasBase) {
                menu.Separator()
                menu.Item(text = tr("recycle_bin")) { TrayBridge.onRecycleBin() }
                menu.Item(text = tr("compare_base")) { TrayBridge.onCompare() }
                // Merging and importing into the base change its contents, so they are offered
                // only when the open base is writable; comparing and exporting only read it.
                if (TrayBridge.writable) menu.Item(text = tr("merge_base")) { TrayBridge.onMerge() }
                if (TrayBridge.writable) menu.Menu(text = tr("import_into_base")) {
                    Item(tr("import_pick_email")) { TrayBridge.onImportForeign("email") }
                    Item(tr("import_pick_1pux")) { TrayBridge.onImportForeign("1pux") }
                    Separator()
                    ImportMenuContent()
                }
                menu.Item(text = tr("export_csv")) { TrayBridge.onExportCsv() }
                menu.Item(text = tr("export_kdbx")) { TrayBridge.onExportKdbx() }
                menu.Item(text = tr("share_base")) { TrayBridge.onShare() }
                // Ne fait que lever le drapeau de demande d'impression.
                menu.Item(text = tr("print_base")) { TrayBridge.printRequested = true }
                menu.Separator()
                menu.Item(text = tr("lock")) { TrayBridge.onLock() }
            }
    }
}
