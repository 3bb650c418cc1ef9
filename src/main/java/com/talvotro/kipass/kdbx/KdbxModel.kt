package com.talvotro.kipass.kdbx

import java.util.Base64
import org.w3c.dom.Element

/**
 * Keys that the UI should route to the "additional URLs" editor instead of
 * showing as regular custom fields.
 *
 * Matches "alt url", "additional url", "kp2a_url", and "kp2a_url_N" (N an integer),
 * case-insensitively.
 */
fun isAdditionalURLKey(key: String): Boolean {
    val k = key.lowercase()
    if (k == "additional url" || k == "alt url" || k == "kp2a_url") return true
    if (k.startsWith("kp2a_url_")) {
        val suffix = k.removePrefix("kp2a_url_")
        // Only an integer suffix qualifies: "kp2a_url_2" matches, "kp2a_url_x" and "kp2a_url_" do
        // not.
        return suffix.toIntOrNull() != null
    }
    return false
}

/** Looks up the decoded data of the custom icon [uuid] in Meta/CustomIcons. */
fun resolveCustomIconData(element: Element, uuid: String): ByteArray? {
    if (uuid.isEmpty()) return null
    val kpf = element.ownerDocument?.documentElement ?: return null
    val meta = kpf.childElement("Meta") ?: return null
    val customIcons = meta.childElement("CustomIcons") ?: return null
    val children = customIcons.childNodes
    for (i in 0 until children.length) {
        // Text and whitespace nodes between the Icon elements are skipped.
        val icon = children.item(i) as? Element ?: continue
        if (icon.tagName != "Icon") continue
        // The first Icon with a matching UUID wins; later duplicates are never reached.
        if (icon.childText("UUID") != uuid) continue
        val b64 = icon.childText("Data") ?: return null
        // Whitespace is stripped because Base64 data in XML is often wrapped across lines, and the
        // basic decoder rejects it.
        val compact = b64.replace("\\s".toRegex(), "")
        if (compact.isEmpty()) return null
        // Malformed Base64 yields null instead of an exception.
        return runCatching { Base64.getDecoder().decode(compact) }.getOrNull()
    }
    return null
}

// ── Move / recycle tracking ───────────────────────────────────────

internal fun getPreviousParentGroupUuid(element: Element): String? =
    element.childText("PreviousParentGroup")?.takeIf { it.isNotEmpty() }

internal fun setPreviousParentGroupUuid(element: Element, uuid: String?) {
    if (uuid.isNullOrEmpty()) element.childElement("PreviousParentGroup")?.let { element.removeChild(it) }
    else element.ensureChild("PreviousParentGroup").textContent = uuid
}

// ── XML helpers ───────────────────────────────────────────────────

internal fun Element.childText(name: String): String? = childElement(name)?.textContent

@JvmName("childTextOf")
internal fun childText(parent: Element, name: String): String? = parent.childText(name)

/**
 * Only direct children are returned, in document order; nested descendants are ignored.
 */
internal fun Element.children(name: String): List<Element> {
    val out = ArrayList<Element>()
    val nodes = childNodes
    for (i in 0 until nodes.length) {
        val n = nodes.item(i)
        if (n is Element && n.tagName == name) out.add(n)
    }
    return out
}

@JvmName("childrenOf")
internal fun children(parent: Element, name: String): List<Element> = parent.children(name)

fun Element.allChildElements(): List<Element> {
    val out = ArrayList<Element>()
    val nodes = childNodes
    for (i in 0 until nodes.length) (nodes.item(i) as? Element)?.let { out.add(it) }
    return out
}

@JvmName("allChildElementsOf")
fun allChildElements(parent: Element): List<Element> = parent.allChildElements()

/**
 * Reuses the first child with this name, so repeated setters never add duplicates.
 */
internal fun Element.ensureChild(name: String): Element =
    childElement(name) ?: ownerDocument.createElement(name).also { appendChild(it) }

@JvmName("ensureChildOf")
internal fun ensureChild(parent: Element, name: String): Element = parent.ensureChild(name)

/** Sets or clears the KdbX `Protected="True"` attribute on a value element. */
internal fun Element.setProtected(isProtected: Boolean) {
    if (isProtected) setAttribute("Protected", "True") else removeAttribute("Protected")
}

@JvmName("setProtectedOf")
internal fun setProtected(value: Element, isProtected: Boolean) = value.setProtected(isProtected)

/**
 * Reads the CustomData value of [key] nearest to [element]: its own CustomData, then each
 * ancestor group's, then the database's Meta/CustomData.
 */
internal fun metaCustomDataUpward(element: Element, key: String): String? {
    fun itemValue(cd: Element?): String? =
        cd?.children("Item")?.firstOrNull { it.childText("Key") == key }?.childText("Value")
    var node: Element? = element
    while (node != null) {
        itemValue(node.childElement("CustomData"))?.let { return it }
        node = node.parentNode as? Element
    }
    val meta = element.ownerDocument?.documentElement?.childElement("Meta") ?: return null
    return itemValue(meta.childElement("CustomData"))
}
