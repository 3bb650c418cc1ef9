package com.talvotro.kipass.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.window.MenuScope

private class MainMenuItems(
    private val windows: SnapshotStateList<Int>,
    private val nextWindowId: MutableState<Int>,
    private val showPreferences: MutableState<Boolean>,
    private val showHelp: MutableState<Boolean>,
    private val showFirstSteps: MutableState<Boolean>
) : @Composable MenuScope.() -> Unit {

    @Composable
    override fun invoke(menu: MenuScope) {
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
            // off.
            menu.Item(
                text = tr("cloud_open"),
                enabled = com.talvotro.kipass.desktop.Prefs.internetDbReadWrite
            ) {
                // With no cloud handler set, the click does nothing.
                TrayBridge.onCloud?.invoke()
            }
            menu.Item(text = tr("new_base_title")) { TrayBridge.onNewBase() }
            menu.Menu(text = tr("import_from")) {
                Item(tr("import_kdbx")) { TrayBridge.onImportKdbx() }
                Item(tr("import_kpx")) { TrayBridge.onImportKpx() }
                Item(tr("import_keepass_csv")) { TrayBridge.onImportKeePassCsv() }
                Item(tr("import_bitwarden")) { TrayBridge.onImportBitwarden() }
                Item(tr("import_1password")) { TrayBridge.onImportOnePassword() }
            }
            menu.Item(text = tr("generate_password")) { TrayBridge.onGenerate() }
            menu.Item(text = tr("qr_generator")) { TrayBridge.onGenerateQr() }
            menu.Item(text = tr("shamir_title")) { TrayBridge.onShamirAtelier() }
            menu.Separator()
            menu.Item(text = tr("settings_menu")) {
                // Opening preferences closes help and first steps, so at most one of the three
                // panels is shown at a time.
                showPreferences.value = true; showHelp.value = false; showFirstSteps.value = false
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
                    Item(tr("import_pick_email")) { TrayBridge.onImportEmail() }
                    Item(tr("import_pick_1pux")) { TrayBridge.on1Pux() }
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
