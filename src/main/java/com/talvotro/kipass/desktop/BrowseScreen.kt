package com.talvotro.kipass.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.ItemTemplates
import com.talvotro.kipass.kdbx.KdbxGroup
import com.talvotro.kipass.kdbx.allEntries

/** The group tree flattened into rows; the children of a collapsed group are left out. */
internal fun flattenGroups(root: KdbxGroup): List<GroupNode> {
    val out = ArrayList<GroupNode>()
    fun walk(g: KdbxGroup, depth: Int) {
        for (sg in g.subgroups) {
            out += GroupNode(sg, depth, sg.subgroups.isNotEmpty())
            if (sg.isExpanded != false) walk(sg, depth + 1)
        }
    }
    walk(root, 0)
    return out
}

/** The entries of [group] (all entries when null, a smart group's matches) in the order [Prefs] asks for. */
internal fun shownEntries(db: KdbxDatabase, group: KdbxGroup?): List<KdbxEntry> {
    val all = db.allEntries()
    val list = when {
        group == null -> all.filterNot { db.isInRecycleBin(it) }
        SmartGroup.isSmart(group) -> SmartGroup.matches(group, all, db)
        else -> group.entries
    }
    val sorted = when (Prefs.sortField) {
        "modified" -> list.sortedWith(ModifiedMillisDescending()).reversed()
        "username" -> list.sortedBy { it.username.lowercase() }
        "url" -> list.sortedBy { it.url.lowercase() }
        else -> list.sortedBy { it.title.lowercase() }
    }
    return if (Prefs.sortAscending) sorted else sorted.reversed()
}

/**
 * One row of the group column: indentation, expander, icon, name and entry count; a drop target
 * when [dragState] is set.
 */
@Composable
internal fun GroupRow(
    label: String,
    depth: Int,
    selected: Boolean,
    icon: ImageVector,
    count: Int,
    hasChildren: Boolean = false,
    expanded: Boolean = false,
    onToggle: () -> Unit = {},
    dragState: EntryDragState? = null,
    groupUuid: String? = null,
    onClick: () -> Unit,
) {
    val hovered = dragState != null && groupUuid != null && dragState.hoveredGroupUuid == groupUuid
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth()
            .background(
                if (hovered) scheme.primaryContainer
                else if (selected) scheme.secondaryContainer
                else Color.Transparent,
            )
            .then(
                if (dragState != null && groupUuid != null) {
                    Modifier.onGloballyPositioned { dragState.targetBounds[groupUuid] = it.boundsInRoot() }
                } else Modifier,
            )
            .clickable(onClick = onClick)
            .padding(start = (8 + depth * 16).dp, end = 8.dp, top = 6.dp, bottom = 6.dp)
            .testTag("group:$label"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (hasChildren) {
            Icon(
                if (expanded) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight,
                tr(if (expanded) "collapse" else "expand"),
                Modifier.size(18.dp).clickable(onClick = onToggle).testTag("toggle:$label"),
            )
        } else Spacer(Modifier.width(18.dp))
        Icon(icon, null, Modifier.padding(start = 4.dp).size(18.dp), tint = scheme.primary)
        Text(label, Modifier.weight(1f).padding(start = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(count.toString(), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The context menu of an entry row: select several, restore from the recycle bin, and delete (to
 * the bin, or for good inside it).
 */
internal fun entryMenuItems(
    readOnly: Boolean,
    selectionMode: MutableState<Boolean>,
    db: KdbxDatabase,
    e: KdbxEntry,
    onDetailChange: () -> Unit,
): List<ContextMenuItem> = if (readOnly) emptyList() else listOfNotNull(
    ContextMenuItem(tr("select")) { selectionMode.value = true },
    if (db.isInRecycleBin(e)) {
        ContextMenuItem(tr("restore")) { db.restoreFromRecycleBin(e); onDetailChange() }
    } else null,
    ContextMenuItem(tr("delete")) {
        if (db.isInRecycleBin(e)) db.permanentlyDelete(e) else db.moveToRecycleBin(e)
        AuditLog.record(AuditLog.DELETED, db.databaseName, e.title, itemUuid = e.uuid)
        onDetailChange()
    },
)

/** One entry of the list: its icon, title and user name; dragging it onto a group moves it there. */
@Composable
internal fun EntryListRow(
    e: KdbxEntry,
    selected: KdbxEntry?,
    readOnly: Boolean,
    dragState: EntryDragState,
    isSel: Boolean,
    openEntry: (KdbxEntry) -> Unit,
    selectionMode: MutableState<Boolean>,
    selectedIds: SnapshotStateList<String>,
) {
    val click = remember(isSel, e, openEntry) { EntryClickAction(isSel, selectedIds, e, openEntry, selectionMode) }
    var origin by remember { mutableStateOf(Offset.Zero) }
    val scheme = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth()
            .background(if (isSel || e.uuid == selected?.uuid) scheme.secondaryContainer else Color.Transparent)
            .onGloballyPositioned { origin = it.positionInRoot() }
            .clickable(onClick = click)
            .then(
                if (readOnly) Modifier else Modifier.pointerInput(e) {
                    detectDragGestures(
                        onDragStart = { dragState.entry = e; dragState.pointerInRoot = origin + it },
                        onDrag = { change, amount ->
                            change.consume()
                            dragState.pointerInRoot += amount
                            dragState.hoveredGroupUuid = dragState.hitTest(dragState.pointerInRoot)
                        },
                        onDragEnd = {
                            dragState.hoveredGroupUuid?.let { dragState.pendingDrop = e to it }
                            dragState.reset()
                        },
                        onDragCancel = { dragState.reset() },
                    )
                },
            )
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("entry:${e.title}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EntryIcon(e)
        Column(Modifier.padding(start = 12.dp)) {
            Text(e.title.ifEmpty { tr("untitled") }, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (e.username.isNotEmpty()) Text(e.username, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
    }
}

/**
 * The open base: the group tree ("All entries", the groups, smart groups) beside the entry list
 * of the selected group, and the chosen entry's [EntryPane]. Each [binRequest] change shows the
 * recycle bin; each [reloads] change rereads the base (after a save merged changes into it).
 */
@Composable
internal fun BrowseScreen(vault: Vault, binRequest: Int = 0, reloads: Int = 0, onChanged: () -> Unit) {
    val db = vault.db
    val treeRev = remember(vault) { mutableStateOf(0) }
    var selectedGroup by remember(vault) { mutableStateOf<KdbxGroup?>(vault.savedGroupUuid?.let { db.group(it) }) }
    var selected by remember(vault) { mutableStateOf<KdbxEntry?>(null) }
    // The tray's "copy TOTP" copies the code of the entry selected here.
    SideEffect { TrayBridge.copyTotp = { selected?.let { copyTotpCode(it, db) } } }
    var view by remember { mutableStateOf("vault") }
    val selectionMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateListOf<String>() }
    val dragState = remember(vault) { EntryDragState() }
    val showAddMenu = remember { mutableStateOf(false) }
    val showNewGroup = remember { mutableStateOf(false) }
    val showNewSmartGroup = remember { mutableStateOf(false) }
    val readOnly = vault.readOnly
    var search by remember(vault) { mutableStateOf("") }
    val searchFocus = remember { FocusRequester() }
    // The screen takes the focus when the base opens, so its shortcuts act before anything is clicked.
    val screenFocus = remember { FocusRequester() }
    LaunchedEffect(vault) { screenFocus.requestFocus() }
    // The entry taken by the cut shortcut, moved by the paste shortcut into the selected group.
    var cut by remember(vault) { mutableStateOf<KdbxEntry?>(null) }

    fun changed() { treeRev.value++; vault.savedDirty = true; onChanged() }
    // A drop on a group and the paste shortcut move an entry alike, and the audit log lists the move.
    fun move(e: KdbxEntry, to: KdbxGroup) {
        db.moveSubtree(listOf(e), emptyList(), to); changed()
        AuditLog.record(AuditLog.MOVED, vault.auditName, e.title, to.name, e.uuid)
    }
    val onNavStateChanged: () -> Unit = { vault.navDirty = true }
    // An entry just made gives its title the focus; one picked in the list leaves the focus in the list.
    var titleFocus by remember(vault) { mutableStateOf(false) }
    val listFocus = remember { FocusRequester() }
    val openEntry: (KdbxEntry) -> Unit = {
        selected = it; view = "vault"; titleFocus = false; RecentEntriesStore.record(vault.id, it.uuid)
        AuditLog.record(AuditLog.ENTRY_VIEWED, vault.auditName, it.title, itemUuid = it.uuid)
    }

    LaunchedEffect(binRequest) { if (binRequest > 0) selectedGroup = db.getRecycleBin() }
    LaunchedEffect(reloads) { if (reloads > 0) treeRev.value++ }

    // A drop on a group moves the dragged entry there.
    LaunchedEffect(dragState.pendingDrop) {
        val (e, uuid) = dragState.pendingDrop ?: return@LaunchedEffect
        dragState.pendingDrop = null
        db.group(uuid)?.let { move(e, it) }
    }

    val rev = treeRev.value
    val nodes = remember(vault, rev) { flattenGroups(db.rootGroup) }
    val allEntries = remember(vault, rev) { db.allEntries() }
    // The search matches as a smart group's query does.
    val shown = remember(vault, rev, selectedGroup, search) {
        shownEntries(db, selectedGroup).filter { SmartGroup.matchesQuery(it, search, db) }
    }
    val shownState = rememberUpdatedState(shown)
    val listState = rememberLazyListState()
    LaunchedEffect(selectedGroup, vault) {
        vault.savedGroupUuid = selectedGroup?.uuid
        browsePaneScrollEffect(selectedGroup, shownState, listState, onNavStateChanged)
    }

    // New entries, groups and pasted entries go to the selected group, or the root under a smart group.
    fun targetGroup() = selectedGroup?.takeUnless { SmartGroup.isSmart(it) } ?: db.rootGroup

    fun openMade(e: KdbxEntry) { changed(); openEntry(e); titleFocus = true }

    fun newEntry() = openMade(targetGroup().addEntry(tr("new_entry")))

    // After the focused child: a focused text field copies, cuts and pastes its own text.
    Row(
        Modifier.fillMaxSize().onKeyEvent { ev ->
            val writing = setOf(
                ShortcutAction.NEW_ENTRY, ShortcutAction.DUPLICATE, ShortcutAction.CUT, ShortcutAction.PASTE,
            )
            when (shortcutOf(ev)?.takeUnless { readOnly && it in writing }) {
                ShortcutAction.SEARCH -> { searchFocus.requestFocus(); true }
                ShortcutAction.NEW_ENTRY -> { newEntry(); true }
                ShortcutAction.CUT -> selected?.let { cut = it; true } ?: false
                ShortcutAction.PASTE -> cut?.let { e -> cut = null; move(e, targetGroup()); true } ?: false
                ShortcutAction.COPY_PASSWORD -> selected?.let { SecretClipboard.copy(it.password, db, it) } != null
                ShortcutAction.COPY_USERNAME -> selected?.let { SecretClipboard.copy(it.username, db, it) } != null
                ShortcutAction.COPY_TOTP -> selected?.let { copyTotpCode(it, db) } ?: false
                ShortcutAction.DUPLICATE -> selected?.let { e ->
                    // The copy goes beside the original, with a new identity and no history.
                    KdbxGroup(e.element.parentNode as org.w3c.dom.Element).addEntryFromTemplate(e)
                        .also { openMade(it) }
                    true
                } ?: false
                else -> false
            }
        }.focusRequester(screenFocus).focusable(),
    ) {
        LazyColumn(Modifier.width(240.dp).fillMaxHeight().testTag("groups")) {
            item {
                // Counted as listed: without the recycle bin's entries.
                val listed = allEntries.filterNot { db.isInRecycleBin(it) }
                AllEntriesItem(view, selectedGroup, listed, { view = it }, { selectedGroup = it }).invoke(this)
            }
            item { MediaViewRow(db, rev, view) { view = it } }
            items(nodes.size, key = { nodes[it].group.uuid }) { i ->
                val node = nodes[i]
                val smart = SmartGroup.isSmart(node.group)
                val count = if (smart) SmartGroup.matches(node.group, allEntries, db).size else node.group.entries.size
                ContextMenuArea(
                    items = GroupContextMenu(
                        readOnly, node, db, selectedGroup, { selectedGroup = it }, { changed() }, treeRev,
                    ),
                ) {
                    GroupTreeRow(
                        node, view, selectedGroup, if (smart) Icons.Filled.FilterAlt else Icons.Filled.Folder, count,
                        node.group.isExpanded != false, onNavStateChanged, readOnly, smart, dragState,
                        { view = it }, { selectedGroup = it }, treeRev,
                    ).invoke()
                }
            }
        }
        VerticalDivider()
        Column(Modifier.width(320.dp).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    selectedGroup?.name ?: tr("all_entries"),
                    Modifier.weight(1f).padding(12.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Read here, where each sort choice redraws, and not inside the button.
                val sortLabel = tr("sort_" + Prefs.sortField) + if (Prefs.sortAscending) " \u2191" else " \u2193"
                Box {
                    var open by remember { mutableStateOf(false) }
                    TextButton(onClick = { open = true }, Modifier.testTag("sort")) {
                        Text(sortLabel)
                    }
                    DropdownMenu(open, { open = false }) {
                        for (field in listOf("title", "username", "url", "modified")) DropdownMenuItem(
                            text = { Text(tr("sort_$field")) },
                            onClick = {
                                // Choosing the field already in use flips the direction.
                                if (Prefs.sortField == field) {
                                    Prefs.sortAscending = !Prefs.sortAscending
                                } else Prefs.sortField = field
                                open = false
                                treeRev.value++
                            },
                        )
                    }
                }
                if (!readOnly) Box {
                    IconButton(onClick = { showAddMenu.value = true }, Modifier.testTag("add")) {
                        Icon(Icons.Filled.Add, tr("add"))
                    }
                    DropdownMenu(showAddMenu.value, { showAddMenu.value = false }) {
                        BrowsePaneAddMenuContent(
                            onNew = { newEntry() },
                            showAddMenu, showNewGroup, showNewSmartGroup,
                        )
                        HorizontalDivider()
                        // A new entry of a typed template (card, identity, ...) gets that template's fields.
                        for (t in ItemTemplates.all.filter { it.fields.isNotEmpty() }) DropdownMenuItem(
                            text = { Text(trf("new_from_template", tr("template_" + t.id))) },
                            onClick = {
                                showAddMenu.value = false
                                val e = targetGroup().addEntry(tr("template_" + t.id))
                                ItemTemplates.apply(t, e, TemplateFieldName)
                                openMade(e)
                            },
                        )
                    }
                }
            }
            // Under the header, so the bin's name keeps the header's width.
            if (!readOnly && selectedGroup != null && selectedGroup?.uuid == db.getRecycleBin()?.uuid) {
                TextButton(onClick = { db.emptyRecycleBin(); changed() }, Modifier.testTag("empty-bin")) {
                    Text(tr("empty_recycle_bin"))
                }
            }
            OutlinedTextField(
                search, { search = it },
                Modifier.fillMaxWidth().padding(horizontal = 8.dp).focusRequester(searchFocus).testTag("search"),
                label = { Text(tr("kb_action_search")) }, singleLine = true,
            )
            HorizontalDivider()
            val index = shown.indexOfFirst { it.uuid == selected?.uuid }
            val keys = remember(index, shown) {
                KeyNavigationHandler(
                    onPrev = if (index > 0) ({ openEntry(shown[index - 1]) }) else null,
                    onNext = if (index in 0 until shown.size - 1) ({ openEntry(shown[index + 1]) }) else null,
                )
            }
            LazyColumn(
                Modifier.fillMaxSize().onKeyEvent(keys).focusRequester(listFocus).focusable().testTag("entries"),
                state = listState,
            ) {
                items(shown.size, key = { shown[it].uuid }) { i ->
                    val e = shown[i]
                    ContextMenuArea(items = { entryMenuItems(readOnly, selectionMode, db, e) { changed() } }) {
                        EntryListRow(
                            e, selected, readOnly, dragState, e.uuid in selectedIds,
                            { openEntry(it); listFocus.requestFocus() }, selectionMode, selectedIds,
                        )
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                }
            }
        }
        VerticalDivider()
        Box(Modifier.weight(1f).fillMaxHeight()) {
            if (view == "media") MediaView(db, readOnly, rev) { changed() }
            else selected?.takeIf { it.element.parentNode != null }
                ?.let { EntryPane(it, readOnly, db, titleFocus) { changed() } }
                ?: Text(
                    tr("no_entry_selected"),
                    Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
        }
    }

    if (showNewGroup.value || showNewSmartGroup.value) {
        val smart = showNewSmartGroup.value
        var name by remember { mutableStateOf("") }
        var query by remember { mutableStateOf("") }
        val close = { showNewGroup.value = false; showNewSmartGroup.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(tr(if (smart) "add_smart_group" else "add_group")) },
            text = {
                Column {
                    OutlinedTextField(
                        name, { name = it }, label = { Text(tr("name")) }, singleLine = true,
                        modifier = Modifier.testTag("group-name"),
                    )
                    if (smart) {
                        OutlinedTextField(query, { query = it }, label = { Text(tr("smart_query")) }, singleLine = true)
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    val g = targetGroup().addGroup(name.trim())
                    // A smart group is an empty group whose notes hold its query.
                    if (smart) g.notes = query.trim()
                    selectedGroup = g
                    close(); changed()
                }) { Text(tr("create")) }
            },
            dismissButton = { TextButton(onClick = close) { Text(tr("cancel")) } },
        )
    }
}
