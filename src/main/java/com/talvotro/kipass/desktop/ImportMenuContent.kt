package com.talvotro.kipass.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope

/** Import actions offered in the import menu. */
internal val ImportMenuContent: @Composable MenuScope.() -> Unit = {
    Item(
        tr("import_auto"),
        onClick = { TrayBridge.onImportForeign("auto") },
    )
    Item(
        tr("import_csv"),
        onClick = { TrayBridge.onImportForeign("csv") },
    )
    Item(
        tr("import_bitwarden"),
        onClick = { TrayBridge.onImportForeign("bitwarden") },
    )
    Item(
        tr("import_onepux"),
        onClick = { TrayBridge.onImportForeign("onepux") },
    )
    Item(
        tr("import_enpass"),
        onClick = { TrayBridge.onImportForeign("enpass") },
    )
    Item(
        tr("import_proton"),
        onClick = { TrayBridge.onImportForeign("proton") },
    )
    Item(
        tr("import_keepassxml"),
        onClick = { TrayBridge.onImportForeign("keepassxml") },
    )
    // Labels shown as-is, without translation.
    Item(
        "mSecure (CSV)",
        onClick = { TrayBridge.onImportForeign("msecure") },
    )
    Item(
        "SafeInCloud / Secrets (XML)",
        onClick = { TrayBridge.onImportForeign("cardxml") },
    )
    Item(
        "Password Safe (.psafe3)",
        onClick = { TrayBridge.onImportForeign("pwsafe3") },
    )
    Item(
        tr("import_kdb"),
        onClick = { TrayBridge.onImportForeign("keepass1") },
    )
    Item(
        tr("import_keeper"),
        onClick = { TrayBridge.onImportForeign("keeper") },
    )
    Separator()
    // Separate imports for TOTP secrets and icons.
    Item(
        tr("import_totp"),
        onClick = { TrayBridge.onImportTotp() },
    )
    Item(
        tr("import_icons"),
        onClick = { TrayBridge.onImportIcons() },
    )
}
