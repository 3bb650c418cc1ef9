package com.talvotro.kipass.kdbx

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.CharBuffer
import java.util.Base64
import java.util.zip.GZIPInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.SAXException

/**
 * A KDBX3/KDBX4 database in memory. Both versions are loaded by
 * [Companion.load]; [serialize] always writes KDBX4.
 */
class KdbxDatabase private constructor(
    val document: Document,
    private val header: Header,
    private var transformedKey: ByteArray,
    private var credentials: KdbxCredentials,
) {
    /** Binary attachments (shared pool), supplied by the format loader. */
    internal val binaries = mutableListOf<ByteArray>()

    enum class CipherOption { AES256, CHACHA20, TWOFISH }
    enum class KdfOption { ARGON2D, ARGON2ID, AESKDF }

    /** Replaces the data of binary [ref]; false if [ref] is out of range. */
    fun setMediaData(ref: Int, data: ByteArray): Boolean {
        if (ref < 0 || ref >= binaries.size) return false
        binaries[ref] = data
        return true
    }

    fun getVersion(): String = "${header.versionMajor}.${header.versionMinor}"
    fun getCipherName(): String = when (header.cipher) {
        Cipher.CHACHA20 -> "ChaCha20"; Cipher.TWOFISH -> "Twofish"; else -> "AES-256"
    }
    fun getKdfName(): String {
        // "$UUID" is escaped so Kotlin does not treat it as string interpolation.
        val u = header.kdfParameters?.bytes("\$UUID")
        return if (u != null && u.contentEquals(KdfUUID.argon2id)) "Argon2id"
            else if (u != null && u.contentEquals(KdfUUID.argon2d)) "Argon2d"
            else "AES-KDF"
    }
    fun isV4(): Boolean = header.versionMajor >= 4
    val usesArgon2: Boolean get() = getKdfName().startsWith("Argon2")

    /** Argon2 memory cost in MiB, or null for non-Argon2 KDFs. */
    val kdfMemoryMiB: Int?
        get() = if (usesArgon2) (header.kdfParameters?.uint64("M")?.let { (it / (1024 * 1024)).toInt() }) else null

    /** Argon2 iterations or AES-KDF rounds. */
    val kdfIterations: Long? get() = header.kdfParameters?.let { it.uint64("I") ?: it.uint64("R") }

    val rootGroup: KdbxGroup
        get() {
            val root = document.documentElement
            val group = childElement(root, "Root")?.let { childElement(it, "Group") }
            return KdbxGroup(group ?: throw KdbxException("missing root group"))
        }

    fun groupPath(entry: KdbxEntry) = entry.groupPath

    private fun metaElement(): Element? =
        childElement(document.documentElement, "Meta")

    // region Custom icons (KeePassFile > Meta > CustomIcons)

    /** Registers a new custom icon (PNG data) and returns its Base64 UUID. */
    fun addCustomIcon(pngData: ByteArray): String {
        val meta = metaElement() ?: document.createElement("Meta")
            .also { document.documentElement.appendChild(it) }
        val icons = childElement(meta, "CustomIcons")
            ?: document.createElement("CustomIcons").also { meta.appendChild(it) }
        val b64 = Base64.getEncoder().encodeToString(pngData)
        val children = icons.childNodes
        for (i in 0 until children.length) {
            val e = children.item(i) as? Element ?: continue
            // Whitespace is stripped from stored data before comparing, so the same PNG is
            // registered only once, even across line-wrapped Base64.
            if (e.tagName == "Icon" && childElement(e, "Data")?.textContent
                ?.replace("\\s".toRegex(), "") == b64
            ) return childElement(e, "UUID")?.textContent ?: continue
        }
        val uuid = Base64.getEncoder().encodeToString(Crypto.randomBytes(16))
        val icon = document.createElement("Icon")
        icon.appendChild(document.createElement("UUID").also { it.textContent = uuid })
        icon.appendChild(document.createElement("Data").also { it.textContent = b64 })
        icons.appendChild(icon)
        return uuid
    }

    /** (UUID base64, image data) for each custom icon of the base. */
    fun getCustomIcons(): List<Pair<String, ByteArray>> {
        val meta = metaElement() ?: return emptyList()
        val icons = childElement(meta, "CustomIcons") ?: return emptyList()
        val result = mutableListOf<Pair<String, ByteArray>>()
        val children = icons.childNodes
        for (i in 0 until children.length) {
            val e = children.item(i) as? Element ?: continue
            if (e.tagName != "Icon") continue
            val uuid = childElement(e, "UUID")?.textContent?.trim().orEmpty()
            val b64 = childElement(e, "Data")?.textContent?.replace("\\s".toRegex(), "").orEmpty()
            if (uuid.isEmpty() || b64.isEmpty()) continue
            // Entries with bad or empty Base64 data are skipped quietly.
            runCatching { Base64.getDecoder().decode(b64) }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.let { result.add(uuid to it) }
        }
        return result
    }
    // endregion

    /** Build a new database (v4) from a subset of entries/groups. */
    fun makeSubsetDatabase(
        name: String,
        credentials: KdbxCredentials,
        entries: List<KdbxEntry>,
        groups: List<KdbxGroup>,
        cipher: CipherOption = CipherOption.AES256,
        kdf: KdfOption = KdfOption.ARGON2ID,
        argon2MemoryMiB: Int = 64,
        argon2Iterations: Int = 10,
        kdfSalt: ByteArray? = null,
    ): KdbxDatabase {
        val sub = create(
            name = name, credentials = credentials,
            cipher = cipher, kdf = kdf,
            argon2MemoryMiB = argon2MemoryMiB, argon2Iterations = argon2Iterations,
            kdfSalt = kdfSalt,
        )
        // importNode + appendChild -> attach into the target document.
        val destRoot = childElement(sub.document.documentElement, "Root")!!.let { childElement(it, "Group")!! }
        for (g in groups) destRoot.appendChild(sub.document.importNode(g.element, true))
        for (e in entries) destRoot.appendChild(sub.document.importNode(e.element, true))
        sub.importReferencedResources(source = this)
        return sub
    }

    /**
     * Walks up the parentNode chain, comparing node identity, to see whether this node sits inside
     * ancestor.
     */
    private fun Element.isSelfOrDescendant(ancestor: Element): Boolean {
        var n: Node? = this
        while (n != null) {
            if (n === ancestor) return true
            n = n.parentNode
        }
        return false
    }

    /**
     * Move subgroups/entries (object identity, preserving their UUIDs) into
     * a destination group of this same base. A group that contains the
     * destination is skipped (circular move).
     */
    fun moveSubtree(
        entries: List<KdbxEntry>,
        groups: List<KdbxGroup>,
        dest: KdbxGroup,
    ) {
        for (g in groups) {
            // Appending a group under itself or its own descendant would be a DOM hierarchy error,
            // so such groups are skipped.
            if (dest.element.isSelfOrDescendant(g.element)) continue
            // Remember the moved subgroup's old parent.
            (g.element.parentNode as? Element)?.let {
                g.previousParentGroupUuid = KdbxGroup(it).uuid
            }
            // appendChild detaches the node from its old parent, so UUIDs and the element objects
            // stay the same.
            dest.element.appendChild(g.element)
        }
        for (e in entries) {
            (e.element.parentNode as? Element)?.let {
                e.previousParentGroupUuid = KdbxGroup(it).uuid
            }
            dest.element.appendChild(e.element)
        }
    }

    /** Copy subgroups/entries of [source] into this base (via importNode, deep copy). */
    fun copySubtree(
        entries: List<KdbxEntry>,
        groups: List<KdbxGroup>,
        source: KdbxDatabase,
        dest: KdbxGroup,
    ) {
        val imported = mutableListOf<Element>()
        for (g in groups) {
            // importNode copies across documents, so source elements are left untouched. Copied
            // UUIDs stay the same as in the source.
            val node = document.importNode(g.element, true) as Element
            dest.element.appendChild(node); imported.add(node)
        }
        for (e in entries) {
            val node = document.importNode(e.element, true) as Element
            dest.element.appendChild(node); imported.add(node)
        }
        // Binary refs and custom icons are remapped only within the imported subtrees.
        importReferencedResources(source, roots = imported)
    }

    /** Delete subgroups/entries directly (permanent, outside the recycle bin). */
    fun removeSubtree(entries: List<KdbxEntry>, groups: List<KdbxGroup>) {
        for (e in entries) e.element.parentNode?.removeChild(e.element)
        for (g in groups) g.element.parentNode?.removeChild(g.element)
    }

    val databaseName: String get() = metaElement()?.let { childElement(it, "DatabaseName")?.textContent } ?: ""

    /** Base description (Meta > DatabaseDescription). */
    val databaseDescription: String get() = metaElement()?.let { childElement(it, "DatabaseDescription")?.textContent } ?: ""

    /** Default user name for new entries (Meta > DefaultUserName). */
    val defaultUserName: String get() = metaElement()?.let { childElement(it, "DefaultUserName")?.textContent } ?: ""

    /** Base color (Meta > Color), "#RRGGBB" or empty. */
    val databaseColor: String get() = metaElement()?.let { childElement(it, "Color")?.textContent } ?: ""

    /** Timestamp of the last master key change (Meta > MasterKeyChanged), UTC millis. */
    val masterKeyChangedMillis: Long?
        get() = metaElement()?.let {
            KdbxTime.parseMillis(childElement(it, "MasterKeyChanged")?.textContent)
        }

    /** Recommended master key change interval in days (Meta > MasterKeyChangeRec); -1 if absent. */
    val masterKeyChangeRec: Int get() = metaInt("MasterKeyChangeRec") ?: -1

    /** Forced master key change interval in days (Meta > MasterKeyChangeForce); -1 if absent. */
    val masterKeyChangeForce: Int get() = metaInt("MasterKeyChangeForce") ?: -1

    /** Max entry versions kept in history (Meta > HistoryMaxItems). */
    val historyMaxItems: Int? get() = metaInt("HistoryMaxItems")

    /** Max history size (Meta > HistoryMaxSize). */
    val historyMaxSize: Int? get() = metaInt("HistoryMaxSize")

    /** History maintenance: max age in days (Meta > MaintenanceHistoryDays); negative = disabled. */
    val maintenanceHistoryDays: Int? get() = metaInt("MaintenanceHistoryDays")

    private fun metaInt(name: String): Int? =
        metaElement()?.let { childElement(it, name)?.textContent?.trim()?.toIntOrNull() }

    // region Sharing (anonymized copy)

    fun anonymizedCopyData(newPassword: String): ByteArray {
        val name = databaseName.ifEmpty { "Base" }
        val cleaned = KdbxDatabase.create(
            name,
            KdbxCredentials(password = newPassword.toCharArray()),
        )
        val cleanRoot = childElement(childElement(cleaned.document.documentElement, "Root")!!, "Group")!!
        // Only the root group's name is carried over; the rest of the root's own settings are not
        // copied.
        childElement(rootGroup.element, "Name")?.textContent?.let { groupName ->
            val nameElement = childElement(cleanRoot, "Name")
                ?: cleaned.document.createElement("Name").also { cleanRoot.appendChild(it) }
            nameElement.textContent = groupName
        }
        allChildElements(rootGroup.element).forEach { child ->
            if (child.tagName == "Group" || child.tagName == "Entry") {
                cleanRoot.appendChild(cleaned.document.importNode(child, true))
            }
        }
        // Scrubbing runs after import, on the copy only, so the source document is never changed.
        scrubSensitiveData(cleanRoot)
        // Resources are imported after scrubbing, so attachments removed from entries are not
        // copied.
        cleaned.importReferencedResources(source = this)
        return cleaned.serialize()
    }

    private fun scrubSensitiveData(element: Element) {
        // Children are collected into a list before removal, so the live NodeList is not changed
        // while it is walked.
        allChildElements(element).filter { it.tagName == "CustomData" }
            .forEach(element::removeChild)
        if (element.tagName == "Group") {
            allChildElements(element).filter { it.tagName == "Notes" }
                .forEach { it.textContent = "" }
        }
        if (element.tagName == "Entry") {
            allChildElements(element)
                .filter { it.tagName == "History" || it.tagName == "Binary" }
                .forEach(element::removeChild)
            allChildElements(element).filter { it.tagName == "String" }.forEach { pair ->
                val key = childElement(pair, "Key")?.textContent.orEmpty()
                val value = childElement(pair, "Value") ?: return@forEach
                val lower = key.lowercase()
                val text = value.textContent.orEmpty()
                // OTP fields are removed whole. Passwords and other custom strings are replaced
                // with random values, and title, user name and URL are kept.
                when {
                    "otp" in lower || "totp" in lower || "otpauth://" in text ->
                        element.removeChild(pair)
                    key == "Notes" -> value.textContent = ""
                    key == "Password" -> {
                        value.textContent = randomStrongSecret()
                        // The new password is marked Protected so serialize encrypts it with the
                        // inner stream.
                        value.setAttribute("Protected", "True")
                    }
                    key == "Title" || key == "UserName" || key == "URL" -> Unit
                    else -> value.textContent = randomStrongSecret()
                }
            }
        }
        // Recursion runs after this level's removals, so it only walks the children that remain.
        allChildElements(element).forEach(::scrubSensitiveData)
    }

    private fun randomStrongSecret(): String =
        Base64.getEncoder().encodeToString(Crypto.randomBytes(18))
            .replace("+", "A").replace("/", "B").replace("=", "")

    private fun importReferencedResources(
        source: KdbxDatabase,
        roots: List<Element>? = null,
    ) {
        // Without explicit roots, the whole output root group is remapped.
        val scopes = roots ?: listOf(outRootElement())
        // The map keeps each source binary copied once, even when several entries share it.
        val binaryRefs = hashMapOf<Int, Int>()
        scopes.forEach { remapBinaryRefs(binaryRefs, source, this, it) }

        val usedUuids = hashSetOf<String>()
        scopes.forEach { collectReferencedIcons(usedUuids, it) }
        // No referenced icons means the source Meta is never touched.
        if (usedUuids.isEmpty()) return
        val sourceMeta = childElement(source.document.documentElement, "Meta") ?: return
        val sourceIcons = childElement(sourceMeta, "CustomIcons") ?: return
        val targetMeta = metaElement() ?: document.createElement("Meta")
            .also { document.documentElement.appendChild(it) }
        val targetIcons = childElement(targetMeta, "CustomIcons")
            ?: document.createElement("CustomIcons").also { targetMeta.appendChild(it) }
        val targetUuids = hashSetOf<String>()
        val existing = targetIcons.childNodes
        for (index in 0 until existing.length) {
            val icon = existing.item(index) as? Element ?: continue
            if (icon.tagName == "Icon") {
                childElement(icon, "UUID")?.textContent?.let(targetUuids::add)
            }
        }
        val icons = sourceIcons.childNodes
        for (index in 0 until icons.length) {
            val icon = icons.item(index) as? Element ?: continue
            if (icon.tagName != "Icon") continue
            val uuid = childElement(icon, "UUID")?.textContent ?: continue
            // Icons whose UUID is already in the target are not added again.
            if (uuid in usedUuids && uuid !in targetUuids) {
                targetIcons.appendChild(document.importNode(icon, true))
            }
        }
    }

    private fun outRootElement(): Element =
        childElement(childElement(document.documentElement, "Root")!!, "Group")!!

    private fun remapBinaryRefs(
        binaryRefs: HashMap<Int, Int>,
        source: KdbxDatabase,
        target: KdbxDatabase,
        element: Element,
    ) {
        if (element.tagName == "Entry") {
            val binaries = element.childNodes
            var index = 0
            // A manual index is used because removing a Binary shifts the live NodeList; index--
            // cancels the increment so the next sibling is not skipped.
            while (index < binaries.length) {
                val binary = binaries.item(index) as? Element
                if (binary != null && binary.tagName == "Binary") {
                    val value = childElement(binary, "Value")
                    val ref = value?.getAttribute("Ref")?.toIntOrNull()
                    if (value != null && ref != null) {
                        val newRef = binaryRefs[ref]
                        when {
                            newRef != null -> value.setAttribute("Ref", newRef.toString())
                            // A source ref that has not been seen yet appends the data to the
                            // target pool and records the new position.
                            ref in source.binaries.indices -> {
                                val copiedRef = target.binaries.size
                                target.binaries.add(source.binaries[ref])
                                binaryRefs[ref] = copiedRef
                                value.setAttribute("Ref", copiedRef.toString())
                            }
                            else -> {
                                // A ref outside the source pool cannot be resolved, so the Binary
                                // element is dropped.
                                element.removeChild(binary)
                                index--
                            }
                        }
                    }
                }
                index++
            }
        }
        val children = element.childNodes
        for (index in 0 until children.length) {
            children.item(index)
                .let { it as? Element }
                ?.let { remapBinaryRefs(binaryRefs, source, target, it) }
        }
    }

    private fun collectReferencedIcons(
        usedUuids: HashSet<String>,
        element: Element,
    ) {
        if ((element.tagName == "Entry" || element.tagName == "Group")) {
            childElement(element, "CustomIconUUID")?.textContent
                ?.takeIf { it.isNotEmpty() }
                ?.let(usedUuids::add)
        }
        val children = element.childNodes
        for (index in 0 until children.length) {
            children.item(index)
                .let { it as? Element }
                ?.let { collectReferencedIcons(usedUuids, it) }
        }
    }
    // endregion

    // region Recycle bin (Meta > RecycleBinUUID).

    /** Corbeille actuelle (Meta RecycleBinUUID) ; null si absente ou nulle. */
    fun getRecycleBin(): KdbxGroup? {
        val uuid = metaElement()?.let { childElement(it, "RecycleBinUUID")?.textContent }
        // An all-zero UUID marks the recycle bin as disabled.
        if (uuid.isNullOrEmpty() || uuid == ZERO_UUID) return null
        return findGroup(uuid, this.rootGroup)
    }
    private fun findGroup(uuid: String, group: KdbxGroup): KdbxGroup? {
        if (group.uuid == uuid) return group
        for (sub in group.subgroups) findGroup(uuid, sub)?.let { return it }
        return null
    }

    /** Groupe par UUID, ou null. */
    fun group(uuid: String): KdbxGroup? = if (uuid.isEmpty()) null else findGroup(uuid, this.rootGroup)

    // region Entry templates (Meta > EntryTemplatesGroup[Changed]).

    /** UUID du groupe modèles (Meta EntryTemplatesGroup) ; vide ou zéro => aucun. */
    fun getEntryTemplatesGroupUuid(): String {
        val u = metaElement()?.let { childElement(it, "EntryTemplatesGroup")?.textContent }
        return if (u.isNullOrEmpty() || u == ZERO_UUID) "" else u
    }

    /** Groupe marqué comme modèles, ou null si absent/supprimé. */
    fun getEntryTemplatesGroup(): KdbxGroup? {
        val uuid = getEntryTemplatesGroupUuid()
        return if (uuid.isEmpty()) null else group(uuid)
    }

    /** Entrées du groupe modèles (liste vide si aucun). */
    fun getTemplateEntries(): List<KdbxEntry> = getEntryTemplatesGroup()?.entries.orEmpty()

    /**
     * Marque le groupe modèles et pose EntryTemplatesGroupChanged à "now".
     * Un UUID vide retire le marquage.
     */
    fun setEntryTemplatesGroup(uuid: String) {
        if (uuid.isEmpty()) {
            val meta = metaElement() ?: return
            childElement(meta, "EntryTemplatesGroup")?.let(meta::removeChild)
            childElement(meta, "EntryTemplatesGroupChanged")?.let(meta::removeChild)
            return
        }
        val meta = metaElement() ?: document.createElement("Meta")
            .also { document.documentElement.appendChild(it) }
        ensureMetaChild(meta, "EntryTemplatesGroup").textContent = uuid
        ensureMetaChild(meta, "EntryTemplatesGroupChanged").textContent = KdbxTime.now()
    }
    // endregion

    /** Tous les groupes avec un chemin lisible (nom séparé par " / "), racine comprise. */
    fun allGroupsWithPaths(): List<Pair<String, String>> {
        val result = mutableListOf<Pair<String, String>>()
        fun walk(g: KdbxGroup, prefix: String) {
            // Groups without a name show as "…"; for example "Root / … / Mail".
            val here = if (prefix.isEmpty()) g.name.ifEmpty { "…" } else "$prefix / ${g.name.ifEmpty { "…" }}"
            result.add(g.uuid to here)
            for (sub in g.subgroups) walk(sub, here)
        }
        walk(rootGroup, "")
        return result
    }

    /** S'assure qu'un élément enfant existe sous [parent] et retourne l'élément. */
    private fun ensureMetaChild(parent: Element, name: String): Element =
        childElement(parent, name) ?: document.createElement(name).also { parent.appendChild(it) }

    // region Base extensions.

    /** Lecture d'une valeur Meta > CustomData > Item[Key==key] > Value. */
    fun metaCustomData(key: String): String? {
        val meta = metaElement() ?: return null
        val cd = childElement(meta, "CustomData") ?: return null
        val ch = cd.childNodes
        for (i in 0 until ch.length) {
            val e = ch.item(i) as? Element ?: continue
            if (e.tagName != "Item") continue
            if (childElement(e, "Key")?.textContent == key) {
                return childElement(e, "Value")?.textContent
            }
        }
        return null
    }

    /**
     * Écrit (ou remplace) une valeur Meta > CustomData > Item du DOM KDBX.
     * `value == null` => supprime l'élément `Item` correspondant. Si après
     * suppression le bloc `CustomData` n'a plus d'`Item`, il est lui-même
     * retiré.
     */
    fun setMetaCustomData(key: String, value: String?) {
        val meta = metaElement() ?: document.createElement("Meta")
            .also { document.documentElement.appendChild(it) }
        val cd = childElement(meta, "CustomData")
            ?: document.createElement("CustomData").also { meta.appendChild(it) }
        var existing: Element? = null
        var it = cd.firstChild
        while (it != null) {
            val e = it as? Element
            if (e != null && e.tagName == "Item" && childElement(e, "Key")?.textContent == key) {
                existing = e
                break
            }
            it = it.nextSibling
        }
        if (value == null) {
            existing?.let(cd::removeChild)
            // Si plus aucun Item, retire le bloc CustomData pour garder le XML propre.
            var hasItems = false
            var ch = cd.firstChild
            while (ch != null) {
                val e = ch as? Element
                if (e != null && e.tagName == "Item") { hasItems = true; break }
                ch = ch.nextSibling
            }
            // An empty CustomData block is removed together with its last Item.
            if (!hasItems && cd.parentNode != null) meta.removeChild(cd)
            return
        }
        val item = existing ?: document.createElement("Item").also { newItem ->
            newItem.appendChild(document.createElement("Key").also { it.textContent = key })
            newItem.appendChild(document.createElement("Value"))
            cd.appendChild(newItem)
        }
        val valueElement = childElement(item, "Value")
            ?: document.createElement("Value").also { item.appendChild(it) }
        valueElement.textContent = value
    }
    // endregion

    /** Assure l'existence de la corbeille ; la crée si elle manque. */
    fun ensureRecycleBin(): KdbxGroup {
        getRecycleBin()?.let { return it }
        // Settings are written only if Meta already exists; otherwise the new group is not marked
        // as the recycle bin.
        val bin = this.rootGroup.addGroup("Corbeille")
        metaElement()?.let { meta ->
            ensureMetaChild(meta, "RecycleBinEnabled").textContent = "True"
            ensureMetaChild(meta, "RecycleBinUUID").textContent = bin.uuid
            ensureMetaChild(meta, "RecycleBinChanged").textContent = KdbxTime.now()
        }
        return bin
    }

    /** Indique si l'entrée est dans la corbeille. */
    fun isInRecycleBin(entry: KdbxEntry): Boolean = isUnderBin(entry.element)

    /** Indique si le groupe est dans la corbeille. */
    fun isInRecycleBin(group: KdbxGroup): Boolean = isUnderBin(group.element)

    /**
     * Recherche activée pour le groupe : première valeur définie en remontant
     * le groupe et ses parents ; vrai si aucune n'est définie.
     */
    fun searchingEnabled(group: KdbxGroup): Boolean {
        var current: Node? = group.element
        // The walk stops at the first non-Group ancestor, so Root and KeePassFile are never read.
        while (current is Element && current.tagName == "Group") {
            KdbxGroup(current).getSearchingEnabled()?.let { return it }
            current = current.parentNode
        }
        return true
    }

    private fun isUnderBin(el: Element): Boolean {
        val bin = getRecycleBin() ?: return false
        var node: Node? = el
        while (node != null) {
            if (node === bin.element) return true
            node = node.parentNode
        }
        return false
    }

    /** Déplace une entrée vers la corbeille (l'UUID est conservé). */
    fun moveToRecycleBin(entry: KdbxEntry) {
        val bin = ensureRecycleBin()
        // Mémorise l'ancien parent.
        (entry.element.parentNode as? Element)?.let { entry.previousParentGroupUuid = KdbxGroup(it).uuid }
        entry.element.parentNode?.removeChild(entry.element)
        bin.element.appendChild(entry.element)
        touchLocation(entry.element)
    }

    /** Déplace un sous-groupe vers la corbeille (jamais la corbeille elle-même). */
    fun moveToRecycleBin(group: KdbxGroup) {
        val bin = ensureRecycleBin()
        // The bin itself is never moved into itself.
        if (group.uuid == bin.uuid) return
        (group.element.parentNode as? Element)?.let { group.previousParentGroupUuid = KdbxGroup(it).uuid }
        group.element.parentNode?.removeChild(group.element)
        bin.element.appendChild(group.element)
        touchLocation(group.element)
    }

    /**
     * Restaure une entrée depuis la corbeille : dans l'ancien groupe parent si
     * il existe encore, sinon à la racine.
     */
    fun restoreFromRecycleBin(entry: KdbxEntry) {
        // If the remembered parent no longer exists, the entry goes back to the root group.
        val dest = entry.previousParentGroupUuid?.let { group(it) } ?: rootGroup
        entry.previousParentGroupUuid = null
        entry.element.parentNode?.removeChild(entry.element)
        dest.element.appendChild(entry.element)
        touchLocation(entry.element)
    }

    /** Restaure un sous-groupe depuis la corbeille (parent mémorisé ou racine). */
    fun restoreFromRecycleBin(group: KdbxGroup) {
        val dest = group.previousParentGroupUuid?.let { this.group(it) } ?: rootGroup
        group.previousParentGroupUuid = null
        group.element.parentNode?.removeChild(group.element)
        dest.element.appendChild(group.element)
        touchLocation(group.element)
    }

    /** Supprime définitivement une entrée et enregistre l'ancre de suppression. */
    fun permanentlyDelete(entry: KdbxEntry) {
        // Deletion records are written before detaching, while the UUIDs are still readable. A
        // group also records every nested group and entry.
        recordDeletions(entry.element)
        entry.element.parentNode?.removeChild(entry.element)
    }

    /** Supprime définitivement un sous-groupe et enregistre l'ancre de suppression. */
    fun permanentlyDelete(group: KdbxGroup) {
        recordDeletions(group.element)
        group.element.parentNode?.removeChild(group.element)
    }

    /** Vide le contenu de la corbeille (la corbeille elle-même est conservée). */
    fun emptyRecycleBin() {
        // Nothing happens when there is no recycle bin.
        val bin = getRecycleBin() ?: return
        // Collecte d'abord, supprime ensuite (ne modifie pas la liste en itérant).
        allChildElements(bin.element)
            .filter { it.tagName == "Entry" || it.tagName == "Group" }
            .forEach { child ->
                recordDeletions(child)
                bin.element.removeChild(child)
            }
    }

    /** Ajoute des ancres <DeletedObject> (UUID + DeletionTime) à DeletedObjects, récursivement. */
    private fun recordDeletions(element: Element) {
        // DeletedObjects sits under Root, beside the root group; nothing is recorded if the root
        // group has no element parent.
        val root = this.rootGroup.element.parentNode as? Element ?: return
        val deleted = allChildElements(root).firstOrNull { it.tagName == "DeletedObjects" }
            ?: document.createElement("DeletedObjects").also { root.appendChild(it) }
        val now = KdbxTime.now()
        fun walk(el: Element) {
            childElement(el, "UUID")?.textContent?.let { uuidText ->
                deleted.appendChild(document.createElement("DeletedObject").also { obj ->
                    obj.appendChild(document.createElement("UUID").also { it.textContent = uuidText })
                    obj.appendChild(document.createElement("DeletionTime").also { it.textContent = now })
                })
            }
            allChildElements(el).filter { it.tagName == "Entry" || it.tagName == "Group" }.forEach(::walk)
        }
        walk(element)
    }

    /** Met à jour LocationChanged après un déplacement. */
    private fun touchLocation(el: Element) {
        childElement(el, "Times")?.let {
            ensureMetaChild(it, "LocationChanged").textContent = KdbxTime.now()
        }
    }

    // region Reformat.

    /** KDF salt (KDBX4) or transform seed (KDBX3). */
    val currentKDFSeed: ByteArray?
        get() = header.kdfParameters?.bytes("S") ?: header.transformSeed

    val currentCipherOption: CipherOption
        get() = when (header.cipher) {
            Cipher.CHACHA20 -> CipherOption.CHACHA20
            Cipher.TWOFISH -> CipherOption.TWOFISH
            else -> CipherOption.AES256
        }

    /** KDF of the current header (null if absent/unrecognized). */
    val currentKdfOption: KdfOption?
        get() {
            val uuid = header.kdfParameters?.bytes("\$UUID") ?: return null
            return when {
                uuid.contentEquals(KdfUUID.argon2id) -> KdfOption.ARGON2ID
                uuid.contentEquals(KdfUUID.argon2d) -> KdfOption.ARGON2D
                uuid.contentEquals(KdfUUID.aes) -> KdfOption.AESKDF
                else -> null
            }
        }

    /** Rename the base (Meta> DatabaseName + DatabaseNameChanged). */
    fun setName(name: String) {
        val meta = metaElement() ?: document.createElement("Meta")
            .also { document.documentElement.appendChild(it) }
        ensureMetaChild(meta, "DatabaseName").textContent = name
        ensureMetaChild(meta, "DatabaseNameChanged").textContent = KdbxTime.now()
        touchSettingsChanged()
    }

    /** Change the base description (Meta > DatabaseDescription + Changed). */
    fun setDescription(description: String) {
        val meta = metaElement() ?: document.createElement("Meta")
            .also { document.documentElement.appendChild(it) }
        ensureMetaChild(meta, "DatabaseDescription").textContent = description
        ensureMetaChild(meta, "DatabaseDescriptionChanged").textContent = KdbxTime.now()
        touchSettingsChanged()
    }

    private fun meta(): Element = metaElement() ?: document.createElement("Meta")
        .also { document.documentElement.appendChild(it) }

    private fun removeMetaChild(name: String) {
        val meta = metaElement() ?: return
        childElement(meta, name)?.let(meta::removeChild)
    }

    /** Default user name (Meta > DefaultUserName + DefaultUserNameChanged). */
    fun setDefaultUserName(name: String) {
        // The settings timestamp is touched even when the value is removed.
        touchSettingsChanged()
        if (name.isEmpty()) { removeMetaChild("DefaultUserName"); removeMetaChild("DefaultUserNameChanged"); return }
        val meta = meta()
        ensureMetaChild(meta, "DefaultUserName").textContent = name
        ensureMetaChild(meta, "DefaultUserNameChanged").textContent = KdbxTime.now()
    }

    /** Base color (Meta > Color), "#RRGGBB" or empty to remove. */
    fun setColor(hex: String) {
        touchSettingsChanged()
        if (hex.isEmpty()) { removeMetaChild("Color"); return }
        ensureMetaChild(meta(), "Color").textContent = hex
    }

    /** Master key change timestamp (Meta > MasterKeyChanged). */
    fun touchMasterKeyChanged() {
        ensureMetaChild(meta(), "MasterKeyChanged").textContent = KdbxTime.now()
    }

    /** Recommended/forced change intervals in days; negative = disabled (element removed). */
    fun setMasterKeyChangeIntervals(recommended: Int, forced: Int) {
        touchSettingsChanged()
        if (recommended < 0) removeMetaChild("MasterKeyChangeRec")
        else ensureMetaChild(meta(), "MasterKeyChangeRec").textContent = recommended.toString()
        if (forced < 0) removeMetaChild("MasterKeyChangeForce")
        else ensureMetaChild(meta(), "MasterKeyChangeForce").textContent = forced.toString()
    }

    /** Entry history limits: max versions (10 removes the element), max size (negative removes it). */
    fun setHistoryLimits(maxItems: Int, maxSize: Int) {
        touchSettingsChanged()
        // 10 is treated as the default, so it is stored by removing the element.
        if (maxItems == 10) removeMetaChild("HistoryMaxItems")
        else ensureMetaChild(meta(), "HistoryMaxItems").textContent = maxItems.toString()
        if (maxSize < 0) removeMetaChild("HistoryMaxSize")
        else ensureMetaChild(meta(), "HistoryMaxSize").textContent = maxSize.toString()
    }

    /** History maintenance: max age in days; negative = disabled (element removed). */
    fun setMaintenanceHistoryDays(days: Int) {
        touchSettingsChanged()
        if (days < 0) removeMetaChild("MaintenanceHistoryDays")
        else ensureMetaChild(meta(), "MaintenanceHistoryDays").textContent = days.toString()
    }

    /** Date of the last settings change (Meta > SettingsChanged), UTC millis. */
    val settingsChangedMillis: Long?
        get() = metaElement()?.let {
            KdbxTime.parseMillis(childElement(it, "SettingsChanged")?.textContent)
        }

    private fun touchSettingsChanged() {
        ensureMetaChild(meta(), "SettingsChanged").textContent = KdbxTime.now()
    }

    /**
     * Last viewed group (Meta > LastSelectedGroup) — writing it is not
     * counted as a settings change.
     */
    var lastSelectedGroupUuid: String?
        get() = metaUuid("LastSelectedGroup")
        set(value) = setMetaUuid("LastSelectedGroup", value)

    /** Top visible group of the last view (Meta > LastTopVisibleGroup). */
    var lastTopVisibleGroupUuid: String?
        get() = metaUuid("LastTopVisibleGroup")
        set(value) = setMetaUuid("LastTopVisibleGroup", value)

    private fun metaUuid(name: String): String? {
        val u = metaElement()?.let { childElement(it, name)?.textContent } ?: return null
        // An all-zero Base64 UUID counts as unset, the same as empty.
        return if (u.isEmpty() || u == ZERO_UUID) null else u
    }

    private fun setMetaUuid(name: String, uuid: String?) {
        if (uuid.isNullOrEmpty()) removeMetaChild(name)
        else ensureMetaChild(meta(), name).textContent = uuid
    }

    /** True if a forced master key change is due (Meta MasterKeyChangeForce). */
    val masterKeyChangeForced: Boolean
        get() {
            val force = masterKeyChangeForce
            val changed = masterKeyChangedMillis ?: return false
            // A zero or negative interval, or the -1 for an absent element, means no forced
            // change.
            if (force <= 0) return false
            // 86400000 ms is one day, so the elapsed time in whole days is compared with the
            // forced interval.
            val days = (System.currentTimeMillis() - changed) / 86_400_000L
            return days >= force
        }

    /**
     * History maintenance: removes archived entry versions whose
     * LastModificationTime is older than MaintenanceHistoryDays
     * (recursive walk of groups). Returns the number of removed versions.
     */
    fun performHistoryMaintenance(): Int {
        val days = maintenanceHistoryDays ?: return 0
        if (days < 0) return 0
        // days is widened by the Long multiplier; for example 30 days gives a cutoff 2592000000 ms
        // before now.
        val cutoff = System.currentTimeMillis() - days * 86_400_000L

        fun entryChildren(history: Element): List<Element> {
            val result = mutableListOf<Element>()
            val kids = history.childNodes
            for (i in 0 until kids.length) {
                (kids.item(i) as? Element)?.takeIf { it.tagName == "Entry" }?.let { result.add(it) }
            }
            return result
        }

        fun walk(g: KdbxGroup): Int {
            var deleted = 0
            for (e in g.entries) {
                val hist = childElement(e.element, "History") ?: continue
                for (v in entryChildren(hist)) {
                    val modified = KdbxTime.parseMillis(
                        childElement(v, "Times")
                            ?.let { childElement(it, "LastModificationTime")?.textContent },
                    )
                    // Versions without a readable modification time are kept.
                    if (modified != null && modified < cutoff) {
                        hist.removeChild(v); deleted++
                    }
                }
            }
            for (sub in g.subgroups) deleted += walk(sub)
            return deleted
        }
        return walk(rootGroup)
    }

    fun setCipher(cipher: CipherOption) {
        header.cipher = when (cipher) {
            CipherOption.CHACHA20 -> Cipher.CHACHA20
            CipherOption.TWOFISH -> Cipher.TWOFISH
            CipherOption.AES256 -> Cipher.AES256
        }
    }

    fun setKDF(kdf: KdfOption, memoryMiB: Int = 64, iterations: Int = 10, salt: ByteArray? = null) {
        val useSalt = salt ?: Crypto.randomBytes(32)
        val params = VariantDictionary()
        when (kdf) {
            KdfOption.ARGON2D, KdfOption.ARGON2ID -> {
                params.set("\$UUID", if (kdf == KdfOption.ARGON2ID) KdfUUID.argon2id else KdfUUID.argon2d)
                params.set("S", useSalt)
                params.set("P", 2L)   // parallelism
                // Memory is stored in bytes with an 8 MiB floor; for example 64 becomes 67108864.
                params.set("M", Math.max(8L, memoryMiB.toLong()) * 1024 * 1024)
                params.set("I", Math.max(1L, iterations.toLong()))
                params.set("V", 19L)
            }
            KdfOption.AESKDF -> {
                params.set("\$UUID", KdfUUID.aes)
                params.set("S", useSalt)
                // An iteration count of 1000 or below falls back to 100000 AES-KDF rounds.
                params.set("R", if (iterations > 1000) iterations.toLong() else 100000L)
            }
        }
        // A KDF dictionary only exists in KDBX4, so an older header is raised to 4.1 when the KDF
        // is changed.
        if (header.versionMajor < 4) { header.versionMajor = 4; header.versionMinor = 1 }
        header.kdfParameters = params
        // New KDF parameters: re-derive the transformed key immediately.
        rederiveTransformedKey()
    }

    /**
     * Change the password/key file. The next [serialize] will use the new key.
     * The in-memory database stays usable by re-deriving the key.
     */
    fun setCredentials(newCredentials: KdbxCredentials) {
        // A credential set with no factor is rejected before the stored credentials are replaced,
        // so the key is never derived from nothing.
        if (newCredentials.password == null && newCredentials.keyFileData == null &&
            newCredentials.yubiKeyResponse == null && newCredentials.fido2Secret == null
        ) {
            throw KdbxException("No credentials")
        }
        this.credentials = newCredentials
        rederiveTransformedKey()
    }

    /** KDF re-derivation with the current credentials (current KDF parameters). */
    private fun rederiveTransformedKey() {
        // Uses the header's current KDF, so it must run after any KDF change, or serialize
        // encrypts with a stale key.
        transformedKey = Companion.transformedKey(Companion.compositeKey(credentials), header)
    }
    // endregion

    // region FIDO2 factor (PublicCustomData).

    /** FIDO2 binding stored in the KDBX header (public custom data). */
    val fido2Factor: FIDO2Factor? get() = readFIDO2(header.publicCustomData)

    /** True if a FIDO2 factor is configured. */
    val hasFIDO2Factor: Boolean get() = fido2Factor != null

    /** Stores/replaces the FIDO2 binding in the header (new authenticator). */
    fun setFIDO2Metadata(
        credentialID: ByteArray,
        salt: ByteArray,
        relyingParty: String = FIDO2_RELYING_PARTY,
    ) {
        val pcd = header.publicCustomData
            ?: VariantDictionary().also { header.publicCustomData = it }
        pcd.set(PCD_CRED_ID, credentialID)
        pcd.set(PCD_SALT, salt)
        pcd.set(PCD_RP_ID, relyingParty)
    }

    /** Removes the binding (disabling FIDO2 for this base). */
    fun removeFIDO2Metadata() {
        val pcd = header.publicCustomData ?: return
        pcd.remove(PCD_CRED_ID)
        pcd.remove(PCD_SALT)
        pcd.remove(PCD_RP_ID)
    }
    // endregion

    /**
     * Serializes the document to KDBX4: inner stream re-encrypted with a fresh
     * inner key, payload encrypted with a freshly derived key chain.
     * Regenerates the master/encryption/inner seeds (a new file each save).
     * Orphaned binaries are removed beforehand.
     */
    fun serialize(): ByteArray {
        // Orphaned binaries are removed before the inner header is written, so only referenced
        // attachments are saved.
        removeOrphanedBinaries(this)
        // 1. Re-encrypt protected values with a new inner stream (ChaCha20).
        val innerKey = Crypto.randomBytes(64)
        // Protected values are encrypted in place with a fresh ChaCha20 inner key (stream id 3)
        // for writing. The finally block runs the same stream again to restore plaintext, even if
        // the write fails.
        transformProtected(document, InnerRandomStream(3, innerKey), true)
        // The legacy Meta/Binaries section is not written: binaries go into the inner header.
        metaElement()?.let { meta -> childElement(meta, "Binaries")?.let { meta.removeChild(it) } }
        // 2. Inner content: inner header (binaries) + XML, gzipped.
        val innerPayload = try {
            // The inner header must come first so the binary indexes are defined before the XML
            // that references them.
            innerHeaderBytes(3, innerKey, binaries) + xmlToBytes(document)
        } finally {
            transformProtected(document, InnerRandomStream(3, innerKey), false)
        }
        val payload = Crypto.gzip(innerPayload)

        // 3. New negotiation values.
        header.versionMajor = 4; header.versionMinor = 1
        // Missing KDF parameters: default to Argon2d.
        if (header.kdfParameters?.bytes("\$UUID") == null) {
            val kdf = VariantDictionary()
            kdf.set("\$UUID", KdfUUID.argon2d)
            kdf.set("S", Crypto.randomBytes(32)); kdf.set("P", 2L)
            kdf.set("M", 64L * 1024 * 1024); kdf.set("I", 10L); kdf.set("V", 19L)
            header.kdfParameters = kdf
            // New KDF parameters: re-derive the transformed key now.
            rederiveTransformedKey()
        }
        // A new master seed and IV are drawn on every save, so the same key never encrypts two
        // files with the same IV.
        header.masterSeed = Crypto.randomBytes(32)
        // The IV length follows the cipher: 12 bytes for ChaCha20, 16 for AES/Twofish CBC, the
        // same lengths decryptPayload checks.
        header.encryptionIV = Crypto.randomBytes(if (header.cipher == Cipher.CHACHA20) 12 else 16)

        // 4. Keys.
        val master = Crypto.sha256(header.masterSeed, transformedKey)
        val hmacBase = Crypto.sha512(header.masterSeed, transformedKey, byteArrayOf(0x01))
        val encrypted = when (header.cipher) {
            Cipher.CHACHA20 -> Crypto.chaCha20(master, header.encryptionIV, payload)
            Cipher.TWOFISH -> Crypto.twofishCbcEncrypt(master, header.encryptionIV, payload)
            else -> Crypto.aesCbcEncrypt(master, header.encryptionIV, payload)
        }
        val headerBytes = headerToBytes(header)
        val out = ByteArrayOutputStream()
        out.write(headerBytes)
        out.write(Crypto.sha256(headerBytes))
        // The header HMAC uses index 2^64-1, matching the check in loadV4.
        out.write(Crypto.hmacSha256(Crypto.sha512(LE.u64(-1L), hmacBase), headerBytes))
        out.write(writeHmacBlocks(encrypted, hmacBase))
        return out.toByteArray()
    }

    companion object {
        private const val ZERO_UUID = "AAAAAAAAAAAAAAAAAAAAAA=="
        private const val MAX_ARGON2_MEMORY_KIB = 262144L
        private const val MAX_ARGON2_ITERATIONS = 100L
        private const val MAX_ARGON2_PARALLELISM = 64L
        private const val MAX_AES_KDF_ROUNDS = 25000000L
        private const val MAX_HMAC_BLOCK = 268435456L
        const val FIDO2_RELYING_PARTY = "vault.example"
        private const val PCD_CRED_ID = "KP_FIDO2_CredentialID"
        private const val PCD_SALT = "KP_FIDO2_Salt"
        private const val PCD_RP_ID = "KP_FIDO2_RpId"

        /** Creates an empty KDBX4 database with a root group named [name]. */
        fun create(
            name: String,
            credentials: KdbxCredentials,
            cipher: CipherOption = CipherOption.AES256,
            kdf: KdfOption = KdfOption.ARGON2ID,
            argon2MemoryMiB: Int = 64,
            argon2Iterations: Int = 10,
            kdfSalt: ByteArray? = null,
        ): KdbxDatabase {
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
            val keePassFile = doc.createElement("KeePassFile")
            doc.appendChild(keePassFile)
            val meta = doc.createElement("Meta")
            keePassFile.appendChild(meta)
            meta.appendChild(doc.createElement("Generator").apply { textContent = "Kipass" })
            meta.appendChild(doc.createElement("DatabaseName").apply { textContent = name })
            val mp = doc.createElement("MemoryProtection")
            meta.appendChild(mp)
            listOf(
                "ProtectTitle" to "False",
                "ProtectUserName" to "False",
                "ProtectPassword" to "True",
                "ProtectURL" to "False",
                "ProtectNotes" to "False",
            ).forEach { (n, v) ->
                mp.appendChild(doc.createElement(n).apply { textContent = v })
            }
            val root = doc.createElement("Root")
            keePassFile.appendChild(root)
            val group = doc.createElement("Group")
            root.appendChild(group)
            // A new database gets a random 16-byte UUID for the root group in Base64.
            group.appendChild(doc.createElement("UUID").apply { textContent = randomUuid() })
            group.appendChild(doc.createElement("Name").apply { textContent = name })
            val times = doc.createElement("Times")
            group.appendChild(times)
            val now = KdbxTime.now()
            listOf("CreationTime", "LastModificationTime", "LastAccessTime").forEach {
                times.appendChild(doc.createElement(it).apply { textContent = now })
            }
            val outerCipher = when (cipher) {
                CipherOption.CHACHA20 -> Cipher.CHACHA20
                CipherOption.TWOFISH -> Cipher.TWOFISH
                else -> Cipher.AES256
            }
            val h = Header()
            h.versionMajor = 4
            h.versionMinor = 1
            h.cipher = outerCipher
            h.compression = 1L
            h.masterSeed = Crypto.randomBytes(32)
            h.encryptionIV = Crypto.randomBytes(if (outerCipher == Cipher.CHACHA20) 12 else 16)
            val salt = kdfSalt ?: Crypto.randomBytes(32)
            val kdfVd = VariantDictionary()
            when (kdf) {
                KdfOption.ARGON2D, KdfOption.ARGON2ID -> {
                    kdfVd.set("\$UUID", if (kdf == KdfOption.ARGON2ID) KdfUUID.argon2id else KdfUUID.argon2d)
                    kdfVd.set("S", salt)
                    kdfVd.set("P", 2L)
                    kdfVd.set("M", Math.max(8L, argon2MemoryMiB.toLong()) * 1024 * 1024)
                    kdfVd.set("I", Math.max(1L, argon2Iterations.toLong()))
                    kdfVd.set("V", 19L)
                }
                KdfOption.AESKDF -> {
                    kdfVd.set("\$UUID", KdfUUID.aes)
                    kdfVd.set("S", salt)
                    kdfVd.set("R", 100000L)
                }
            }
            h.kdfParameters = kdfVd
            // The key is derived at creation, so an immediate serialize needs no extra KDF run.
            val transformed = transformedKey(compositeKey(credentials), h)
            return KdbxDatabase(doc, h, transformed, credentials)
        }

        private fun randomUuid(): String = Base64.getEncoder().encodeToString(Crypto.randomBytes(16))

        /** Parses a KDBX3/KDBX4 file and decrypts it with [credentials]. */
        fun load(data: ByteArray, credentials: KdbxCredentials): KdbxDatabase {
            val r = ByteReader(data)
            // Both 32-bit little-endian signature words must match before any header field is
            // read; anything else is rejected as not a KeePass file.
            if (r.readU32() != 2594363651L || r.readU32() != 3041655655L) {
                throw KdbxException("Not a KeePass file")
            }
            val h = Header()
            h.versionMinor = r.readU16()
            h.versionMajor = r.readU16()
            while (true) {
                val id = r.readU8()
                // KDBX4 header fields carry a 32-bit length and KDBX3 fields a 16-bit length, so
                // the major version read just above decides how the rest of the header is framed.
                val len = if (h.versionMajor >= 4) r.readU32().toInt() else r.readU16()
                val field = r.readBytes(len)
                when (id) {
                    // Field 0 ends the header. The raw header bytes up to here are the exact input
                    // of the KDBX4 header HMAC, so they must be captured before the reader moves
                    // on.
                    0 -> {
                        h.requireComplete()
                        val rawHeader = data.copyOfRange(0, r.offset)
                        val composite = compositeKey(credentials)
                        val transformed = transformedKey(composite, h)
                        return if (h.isV4) loadV4(r, h, transformed, rawHeader, credentials)
                        else loadV3(r, h, transformed, credentials)
                    }
                    2 -> h.cipher = when {
                        field.contentEquals(CipherUUID.chacha) -> Cipher.CHACHA20
                        field.contentEquals(CipherUUID.twofish) -> Cipher.TWOFISH
                        else -> Cipher.AES256
                    }
                    3 -> h.compression = leLong(field)
                    4 -> h.masterSeed = field
                    5 -> h.transformSeed = field
                    6 -> h.transformRounds = leLong(field)
                    7 -> h.encryptionIV = field
                    8 -> h.protectedStreamKey = field
                    9 -> h.streamStartBytes = field
                    10 -> h.innerStreamId = leLong(field).toInt()
                    11 -> h.kdfParameters = VariantDictionary.parse(field)
                    // Unreadable public custom data is dropped rather than failing the load, so a
                    // damaged FIDO2 binding only disables that factor.
                    12 -> h.publicCustomData = runCatching { VariantDictionary.parse(field) }.getOrNull()
                }
            }
        }

        private fun compositeKey(c: KdbxCredentials): ByteArray {
            val parts = ArrayList<ByteArray>()
            c.password?.let {
                // The password is encoded straight from the char array, so no String copy is made;
                // the byte copy is wiped once hashed.
                val encoded = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(it))
                val pwd = ByteArray(encoded.remaining()).also { ba -> encoded.get(ba) }
                parts.add(Crypto.sha256(pwd))
                pwd.fill(0)
            }
            c.keyFileData?.let { parts.add(keyFileKey(it)) }
            c.yubiKeyResponse?.let { parts.add(Crypto.sha256(it)) }
            c.fido2Secret?.let { parts.add(Crypto.sha256(it)) }
            // At least one factor is required. Parts are joined in the fixed order password, key
            // file, YubiKey response, FIDO2 secret, so changing that order changes the key.
            if (parts.isEmpty()) throw KdbxException("No credentials")
            val concat = parts.reduce { a, b -> a + b }
            val result = Crypto.sha256(concat)
            // Wipe intermediate key material.
            concat.fill(0)
            parts.forEach { it.fill(0) }
            return result
        }

        /** KDF seed (KDBX4) or transform seed (KDBX3) read from the header, used as challenge. */
        fun challengeSeed(data: ByteArray): ByteArray? {
            val r = ByteReader(data)
            if (r.readU32() != 2594363651L || r.readU32() != 3041655655L) return null
            r.readU16()
            val major = r.readU16()
            var transformSeed: ByteArray? = null
            var kdfSeed: ByteArray? = null
            while (true) {
                val id = r.readU8()
                val len = if (major >= 4) r.readU32().toInt() else r.readU16()
                val field = r.readBytes(len)
                when (id) {
                    // The KDBX4 KDF salt is preferred over the KDBX3 transform seed when both
                    // fields are present; a KDF dictionary that fails to parse leaves kdfSeed
                    // null, so the transform seed is used.
                    0 -> return kdfSeed ?: transformSeed
                    5 -> transformSeed = field
                    11 -> kdfSeed = runCatching { VariantDictionary.parse(field).bytes("S") }.getOrNull()
                }
            }
        }

        /** Argon2 memory cost in MiB read from the header, or null. */
        fun peekKdfMemoryMiB(data: ByteArray): Int? {
            // Any parse failure, including a truncated header, comes back as null instead of an
            // exception.
            return runCatching {
                val r = ByteReader(data)
                if (r.readU32() != 2594363651L || r.readU32() != 3041655655L) return null
                r.readU16()
                val major = r.readU16()
                var kdf: VariantDictionary? = null
                while (true) {
                    val id = r.readU8()
                    val len = if (major >= 4) r.readU32().toInt() else r.readU16()
                    val field = r.readBytes(len)
                    if (id == 0) break
                    if (id == 11) kdf = VariantDictionary.parse(field)
                }
                val dictionary = kdf ?: return null
                val uuid = dictionary.bytes("\$UUID") ?: return null
                val isArgon = uuid.contentEquals(KdfUUID.argon2id) || uuid.contentEquals(KdfUUID.argon2d)
                if (!isArgon) return null
                // The stored value is in bytes; for example 67108864 / 1048576 = 64 MiB.
                dictionary.uint64("M")?.let { (it / 1048576).toInt() }
            }.getOrNull()
        }

        fun newFIDO2Salt(): ByteArray = Crypto.randomBytes(32)

        private fun readFIDO2(pcd: VariantDictionary?): FIDO2Factor? {
            val cid = pcd?.bytes(PCD_CRED_ID) ?: return null
            val salt = pcd.bytes(PCD_SALT) ?: return null
            // A missing relying-party string falls back to the default, so older bindings without
            // one still resolve.
            val relyingParty = pcd.string(PCD_RP_ID) ?: FIDO2_RELYING_PARTY
            return FIDO2Factor(cid, salt, relyingParty)
        }

        /** FIDO2 binding read from the header of [data], or null. */
        fun fido2Factor(data: ByteArray): FIDO2Factor? {
            val r = ByteReader(data)
            if (r.readU32() != 2594363651L || r.readU32() != 3041655655L) return null
            r.readU16()
            val major = r.readU16()
            var pcd: VariantDictionary? = null
            while (true) {
                val id = r.readU8()
                val len = if (major >= 4) r.readU32().toInt() else r.readU16()
                val field = r.readBytes(len)
                when (id) {
                    0 -> return readFIDO2(pcd)
                    12 -> pcd = runCatching { VariantDictionary.parse(field) }.getOrNull()
                }
            }
        }

        /** Key file contribution: XML key file, raw 32 bytes, 64 hex chars, or SHA-256 of the file. */
        private fun keyFileKey(data: ByteArray): ByteArray {
            parseXmlKeyFile(data)?.let { return it }
            // Key file order matters: XML is tried first, then exactly 32 raw bytes, then 64 hex
            // characters. Anything else, including 64 bytes that are not hex, is hashed whole with
            // SHA-256.
            if (data.size == 32) return data.copyOf()
            if (data.size == 64) hexDecode(data)?.let { return it }
            return Crypto.sha256(data)
        }

        private fun parseXmlKeyFile(data: ByteArray): ByteArray? {
            val text = runCatching { String(data, Charsets.UTF_8) }.getOrNull() ?: return null
            if (!text.contains("<KeyFile")) return null
            val open = Regex("<Data\\b[^>]*>", RegexOption.IGNORE_CASE).find(text) ?: return null
            val start = open.range.last + 1
            val end = text.indexOf("</Data>", start, ignoreCase = true)
            if (end < 0) return null
            val payload = text.substring(start, end).filterNot { it.isWhitespace() }
            // Version 2.x key files hold hex data and older ones hold Base64. A decoding failure
            // returns null, and the caller then falls back to the raw or hashed forms.
            val decoded = (
                if (isVersion2(text)) hexDecode(payload.toByteArray(Charsets.US_ASCII))
                else runCatching { Base64.getDecoder().decode(payload) }.getOrNull()
                ) ?: return null
            // The optional Hash attribute holds a hex prefix of SHA-256 over the decoded key; 8
            // hex characters compare the first 4 bytes.
            val expectedHash = Regex("Hash\\s*=\\s*\"([0-9A-Fa-f]+)\"").find(open.value)?.groupValues?.get(1)
            if (expectedHash != null) {
                val hashLen = expectedHash.length / 2
                // A prefix longer than 32 bytes could not be taken from a SHA-256 digest, so it is
                // rejected as corrupt.
                if (hashLen !in 1..32) throw KdbxException("Key file is corrupted (invalid hash)")
                val actualHash = Crypto.sha256(decoded).copyOfRange(0, hashLen)
                    .joinToString("") { "%02X".format(it) }
                if (!actualHash.equals(expectedHash, ignoreCase = true)) {
                    throw KdbxException("Key file is corrupted (hash mismatch)")
                }
            }
            return decoded
        }

        private fun isVersion2(text: String): Boolean {
            val match = Regex("<Version>([^<]*)</Version>", RegexOption.IGNORE_CASE).find(text) ?: return false
            return match.groupValues[1].trim().startsWith("2.")
        }

        private fun transformedKey(composite: ByteArray, h: Header): ByteArray {
            if (h.isV4) {
                val p = h.kdfParameters ?: throw KdbxException("missing KDF parameters")
                val uuid = p.bytes("\$UUID") ?: throw KdbxException("missing KDF UUID")
                if (uuid.contentEquals(KdfUUID.aes)) {
                    val seed = p.bytes("S") ?: throw KdbxException("AES-KDF seed")
                    val rounds = p.uint64("R") ?: throw KdbxException("AES-KDF rounds")
                    if (rounds < 1L || rounds > MAX_AES_KDF_ROUNDS) throw KdbxException("AES-KDF rounds out of range")
                    return Crypto.aesKdfTransform(composite, seed, rounds)
                }
                val salt = p.bytes("S") ?: throw KdbxException("Argon2 salt")
                val memory = p.uint64("M") ?: throw KdbxException("Argon2 memory")
                val iterations = p.uint64("I") ?: throw KdbxException("Argon2 iterations")
                val parallelism = p.uint32("P") ?: throw KdbxException("Argon2 parallelism")
                val ver = (p.uint32("V") ?: 19L).toInt()
                // The header stores Argon2 memory in bytes, while the KDF call takes KiB; for
                // example 67108864 bytes is 65536 KiB.
                if (memory % 1024L != 0L) throw KdbxException("Argon2 memory not KiB-aligned")
                val memoryKiB = memory / 1024L
                // These bounds keep a crafted header from demanding unbounded memory or time
                // before the credentials are checked. memoryKiB must also be at least 8 KiB per
                // lane; with P=2 that means at least 16 KiB.
                if (iterations < 1L || iterations > MAX_ARGON2_ITERATIONS ||
                    memoryKiB < 8L || memoryKiB > MAX_ARGON2_MEMORY_KIB ||
                    parallelism < 1L || parallelism > MAX_ARGON2_PARALLELISM ||
                    memoryKiB < 8L * parallelism
                ) {
                    throw KdbxException("Argon2 parameters out of range")
                }
                return Crypto.argon2(
                    composite, salt, iterations.toInt(), memoryKiB.toInt(),
                    parallelism.toInt(), ver, uuid.contentEquals(KdfUUID.argon2id),
                )
            }
            // KDBX3 takes its AES-KDF seed and rounds from dedicated header fields instead of a
            // KDF dictionary.
            val seed = h.transformSeed ?: throw KdbxException("transform seed")
            val rounds = h.transformRounds ?: throw KdbxException("transform rounds")
            if (rounds < 1L || rounds > MAX_AES_KDF_ROUNDS) throw KdbxException("AES-KDF rounds out of range")
            return Crypto.aesKdfTransform(composite, seed, rounds)
        }

        private fun loadV4(
            r: ByteReader,
            h: Header,
            transformed: ByteArray,
            rawHeader: ByteArray,
            credentials: KdbxCredentials,
        ): KdbxDatabase {
            val masterKey = Crypto.sha256(h.masterSeed, transformed)
            val hmacBaseKey = Crypto.sha512(h.masterSeed, transformed, byteArrayOf(1))
            // Header SHA-256 is skipped; the header HMAC below is checked instead.
            r.readBytes(32)
            val storedHmac = r.readBytes(32)
            // The header HMAC key uses block index 2^64-1 (u64 of -1), so it can never collide
            // with a payload block index.
            val headerHmacKey = Crypto.sha512(LE.u64(-1L), hmacBaseKey)
            // A wrong key makes the header HMAC fail here, which is why a mismatch is reported as
            // a wrong password or key file.
            if (!Crypto.constantTimeEquals(Crypto.hmacSha256(headerHmacKey, rawHeader), storedHmac)) {
                throw KdbxException("Wrong password or key file")
            }
            var encrypted: ByteArray? = readHmacBlocks(r, hmacBaseKey)
            // The reader's buffer is released once the blocks are copied out, so the ciphertext is
            // not kept twice in memory.
            r.clear()
            val decrypted = decryptPayload(encrypted!!, h, masterKey)
            // Drop the reference to the ciphertext early.
            encrypted = null
            var innerStreamId = 0
            var innerStreamKey = ByteArray(0)
            val bins = ArrayList<ByteArray>()
            var xml: ByteArray? = null
            // Compression flag 1 means the decrypted payload is gzip; any other value is read as
            // raw bytes.
            val zin: InputStream = if (h.compression == 1L) {
                GZIPInputStream(ByteArrayInputStream(decrypted))
            } else {
                ByteArrayInputStream(decrypted)
            }

            fun readN(n: Int): ByteArray {
                val b = ByteArray(n)
                var o = 0
                while (o < n) {
                    val k = zin.read(b, o, n - o)
                    if (k < 0) throw KdbxException("truncated inner stream")
                    o += k
                }
                return b
            }

            fun u8(): Int {
                val read = zin.read()
                if (read < 0) throw KdbxException("truncated inner stream")
                return read
            }

            fun u32(): Int {
                val b = readN(4)
                return (b[0].toInt() and 0xff) or ((b[1].toInt() and 0xff) shl 8) or
                    ((b[2].toInt() and 0xff) shl 16) or ((b[3].toInt() and 0xff) shl 24)
            }

            try {
                loop@ while (true) {
                    val type = u8()
                    val len = u32()
                    // Each inner header field length is capped at MAX_HMAC_BLOCK, so a crafted
                    // length cannot force a huge allocation; a u32 with the high bit set reads as
                    // negative and is rejected.
                    if (len < 0 || len > MAX_HMAC_BLOCK) throw KdbxException("Inner header field too large")
                    when (type) {
                        0 -> {
                            // Type 0 ends the inner header. Its own field bytes are discarded, and
                            // everything after it is the XML.
                            if (len > 0) readN(len)
                            xml = zin.readBytes()
                            break@loop
                        }
                        1 -> innerStreamId = leLong(readN(len)).toInt()
                        2 -> innerStreamKey = readN(len)
                        // Binary fields start with one flags byte. A length of 1 gives an empty
                        // attachment, and a length of 0 still adds an empty slot, so Ref indexes
                        // stay aligned.
                        3 -> if (len > 0) {
                            // One flags byte precedes the binary data.
                            u8()
                            bins.add(readN(len - 1))
                        } else {
                            bins.add(ByteArray(0))
                        }
                        else -> readN(len)
                    }
                }
            } finally {
                zin.close()
            }
            // If the stream ends without a type-0 field, the loop throws first, so xml is set
            // whenever this line is reached.
            val doc = parseXml(xml)
            decryptProtected(doc, InnerRandomStream(innerStreamId, innerStreamKey))
            return KdbxDatabase(doc, h, transformed, credentials).also { it.binaries.addAll(bins) }
        }

        private fun readHmacBlocks(r: ByteReader, hmacBaseKey: ByteArray): ByteArray {
            // First pass: size the payload; second pass: verify and copy each block.
            val start = r.offset
            var total = 0L
            while (true) {
                r.skip(32)
                val lenL = r.readU32()
                // Each block is capped at 256 MiB, and the summed total is checked against
                // Int.MAX_VALUE before the array is allocated.
                if (lenL > MAX_HMAC_BLOCK) throw KdbxException("HMAC block too large")
                if (lenL == 0L) break
                r.skip(lenL.toInt())
                total += lenL
            }
            if (total > Int.MAX_VALUE) throw KdbxException("payload too large")
            r.seek(start)
            val result = ByteArray(total.toInt())
            var pos = 0
            var index = 0L
            while (true) {
                val storedHmac = r.readBytes(32)
                val lenL = r.readU32()
                val len = lenL.toInt()
                val block = if (len > 0) r.readBytes(len) else ByteArray(0)
                // Each block gets its own HMAC key, SHA-512(index || hmacBase). The MAC covers
                // index, length and data, so blocks cannot be reordered or truncated unnoticed.
                val blockKey = Crypto.sha512(LE.u64(index), hmacBaseKey)
                val expected = Crypto.hmacSha256(blockKey, LE.u64(index) + LE.u32(lenL) + block)
                if (!Crypto.constantTimeEquals(expected, storedHmac)) throw KdbxException("corrupt block $index")
                // The zero-length block is the terminator, and its HMAC is verified too before the
                // result is returned.
                if (lenL == 0L) return result
                block.copyInto(result, pos)
                pos += len
                index += 1L
            }
        }

        private fun decryptPayload(encrypted: ByteArray, h: Header, masterKey: ByteArray): ByteArray {
            val expectedIV = if (h.cipher == Cipher.CHACHA20) 12 else 16
            // ChaCha20 takes a 12-byte nonce and the CBC ciphers take a 16-byte IV; any other
            // length is rejected before decryption.
            if (h.encryptionIV.size != expectedIV) throw KdbxException("bad encryption IV length")
            return when (h.cipher) {
                Cipher.CHACHA20 -> Crypto.chaCha20(masterKey, h.encryptionIV, encrypted)
                Cipher.TWOFISH -> Crypto.twofishCbcDecrypt(masterKey, h.encryptionIV, encrypted)
                else -> Crypto.aesCbcDecrypt(masterKey, h.encryptionIV, encrypted)
            }
        }

        private fun loadV3(
            r: ByteReader,
            h: Header,
            transformed: ByteArray,
            credentials: KdbxCredentials,
        ): KdbxDatabase {
            val masterKey = Crypto.sha256(h.masterSeed, transformed)
            val encrypted = r.readBytes(r.remaining)
            val decrypted = decryptPayload(encrypted, h, masterKey)
            val ssb = h.streamStartBytes ?: throw KdbxException("missing stream start bytes")
            // KDBX3 has no header HMAC. The stream start bytes at the front of the plaintext are
            // the only check that the key is right.
            if (decrypted.size < ssb.size) throw KdbxException("Wrong password or key file")
            if (!Crypto.constantTimeEquals(decrypted.copyOfRange(0, ssb.size), ssb)) {
                throw KdbxException("Wrong password or key file")
            }
            // After the start bytes come hashed blocks; each one's SHA-256 is checked in
            // readHashedBlocks.
            val blocks = decrypted.copyOfRange(ssb.size, decrypted.size)
            val payload = readHashedBlocks(ByteReader(blocks))
            val xml = if (h.compression == 1L) Crypto.gunzip(payload) else payload
            val doc = parseXml(xml)
            decryptProtected(doc, InnerRandomStream(h.innerStreamId, h.protectedStreamKey ?: ByteArray(0)))
            // A KDBX 3 file has no KDF parameters to keep, so the first save re-derives the key from
            // these credentials: the base keeps its own copy, which the caller's wipe leaves intact.
            val own = KdbxCredentials(
                credentials.password?.copyOf(),
                credentials.keyFileData,
                credentials.yubiKeyResponse,
                credentials.fido2Secret,
            )
            return KdbxDatabase(doc, h, transformed, own).also { it.binaries.addAll(readV3Binaries(doc)) }
        }

        /** KDBX3 binaries (Meta > Binaries), ordered by ID. */
        private fun readV3Binaries(doc: Document): List<ByteArray> {
            val meta = childElement(doc.documentElement, "Meta") ?: return emptyList()
            val container = childElement(meta, "Binaries") ?: return emptyList()
            // The sorted map orders binaries by their ID attribute, so the list index matches the
            // Ref values used by entries when IDs run 0..n-1.
            val byId = sortedMapOf<Int, ByteArray>()
            val list = container.childNodes
            for (i in 0 until list.length) {
                val el = list.item(i) as? Element ?: continue
                if (el.tagName != "Binary") continue
                val id = el.getAttribute("ID").toIntOrNull() ?: continue
                val raw = runCatching { Base64.getMimeDecoder().decode(el.textContent.trim()) }.getOrNull()
                    ?: continue
                byId[id] = if (el.getAttribute("Compressed").equals("true", ignoreCase = true)) {
                    // If a binary marked compressed fails to gunzip, its raw bytes are kept
                    // instead of failing the load.
                    runCatching { Crypto.gunzip(raw) }.getOrDefault(raw)
                } else {
                    raw
                }
            }
            return byId.values.toList()
        }

        private fun readHashedBlocks(r: ByteReader): ByteArray {
            val out = ArrayList<ByteArray>()
            while (true) {
                // The per-block index field is read and ignored; order is not checked.
                r.readU32()
                val hash = r.readBytes(32)
                val size = r.readU32().toInt()
                if (size == 0) break
                val data = r.readBytes(size)
                if (!Crypto.constantTimeEquals(Crypto.sha256(data), hash)) {
                    throw KdbxException("corrupt hashed block")
                }
                out.add(data)
            }
            val result = ByteArray(out.sumOf { it.size })
            var pos = 0
            for (b in out) {
                b.copyInto(result, pos)
                pos += b.size
            }
            return result
        }

        private fun parseXml(xml: ByteArray): Document {
            // Nesting depth is checked on the raw bytes before parsing, so deep recursion in the
            // DOM parser is never reached.
            if (!XmlSafety.depthOK(xml)) throw KdbxException("invalid XML: nesting too deep")
            val factory = DocumentBuilderFactory.newInstance()
            // Hardening against DTDs and external entities; unsupported features are ignored.
            runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true) }
            runCatching { factory.isXIncludeAware = false }
            factory.isExpandEntityReferences = false
            try {
                return factory.newDocumentBuilder().parse(ByteArrayInputStream(xml))
            } catch (e: SAXException) {
                throw KdbxException("invalid XML: " + e.message)
            } catch (e: IOException) {
                throw KdbxException("invalid XML stream: " + e.message)
            }
        }

        /** Decrypts every Value[Protected=true] in document order with the inner stream. */
        private fun decryptProtected(doc: Document, stream: InnerRandomStream) {
            // Protected values must be decrypted in document order, because the inner stream is a
            // keystream consumed in sequence; skipping or reordering a value corrupts every value
            // after it.
            fun visit(node: Node) {
                if (node is Element && node.tagName == "Value" &&
                    node.getAttribute("Protected").equals("true", ignoreCase = true)
                ) {
                    val text = node.textContent
                    // Empty protected values consume no keystream, matching the serializer, which
                    // also skips them.
                    if (text.isNotEmpty()) {
                        val plain = stream.process(Base64.getDecoder().decode(text))
                        node.textContent = String(plain, Charsets.UTF_8)
                    }
                    return
                }
                val children = node.childNodes
                for (i in 0 until children.length) visit(children.item(i))
            }
            visit(doc.documentElement)
        }

        private fun leLong(b: ByteArray): Long {
            var v = 0L
            // Little-endian of any length up to 8 bytes; for example {0x01,0x02} gives 0x0201 =
            // 513.
            for (i in b.indices) v = v or ((b[i].toLong() and 0xffL) shl (8 * i))
            return v
        }

        /** Decodes 64 hex characters into 32 bytes, or null. */
        private fun hexDecode(d: ByteArray): ByteArray? {
            val s = String(d, Charsets.US_ASCII).trim()
            if (s.length != 64) return null
            // Exactly 64 hex characters (either case) are required, otherwise null; this keeps
            // digitToInt below from throwing.
            if (!s.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
            return ByteArray(32) { i ->
                ((s[i * 2].digitToInt(16) shl 4) or s[i * 2 + 1].digitToInt(16)).toByte()
            }
        }
    }
}
