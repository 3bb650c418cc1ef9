package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.CustomFieldType
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.KdbxGroup
import com.talvotro.kipass.kdbx.SecurityAudit
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Days ahead within which an expiry date counts as "expiring soon". */
private const val EXPIRING_SOON_DAYS = 30

/**
 * The entries the password audits look at, as [SecurityAudit] does: outside the recycle bin and
 * with quality checks on.
 */
internal fun auditedEntries(db: KdbxDatabase): List<KdbxEntry> = entriesOutsideBin(db).filter { it.qualityCheckEnabled }

/**
 * The recycle bin's whole subtree is skipped. Without a bin, every group is walked.
 */
private fun entriesOutsideBin(db: KdbxDatabase): List<KdbxEntry> {
    val bin = db.getRecycleBin()?.uuid
    val out = ArrayList<KdbxEntry>()
    fun walk(g: KdbxGroup) {
        if (bin != null && g.uuid == bin) return
        out += g.entries
        g.subgroups.forEach(::walk)
    }
    walk(db.rootGroup)
    return out
}

/**
 * The base's password health: weak passwords (strength score below 2 of 4, as `kipass-cli
 * analyze`), passwords used by more than one entry, insecure URLs, missing two-factor and
 * passwords unchanged for a year ([SecurityAudit]), and entries and documents expired or expiring
 * within [EXPIRING_SOON_DAYS] days. [HealthData.total] counts the entries with a password; the
 * score is the share of them, 0 to 100, that are neither weak, reused, old, expired nor on an
 * insecure URL (100 with no password at all).
 */
internal fun healthOf(db: KdbxDatabase, now: Long = System.currentTimeMillis()): HealthData {
    val bin = db.getRecycleBin()?.uuid
    val withPassword = auditedEntries(db).filter { it.password.isNotEmpty() }
    val weak = withPassword.filter { PasswordStrengthEvaluator.evaluate(it.password) < 2 }
    // Entries are grouped by exact password, so each reuse group holds two or more entries.
    val reused = withPassword.groupBy { it.password }.values.filter { it.size > 1 }
    val insecure = SecurityAudit.insecureUrls(db.rootGroup, bin)
    val old = SecurityAudit.stalePasswords(db.rootGroup, now = now, recycleBinUuid = bin)
    val expiry = expiryOf(db, now)
    // The flags are collected by uuid, so an entry failing several audits counts once. Missing
    // two-factor, expiring soon and documents do not lower the score.
    val flagged = (weak + reused.flatten() + old + insecure + expiry.expired).map { it.uuid }.toSet()
    // The score uses integer division: 7 healthy out of 9 gives 77.
    val healthy = withPassword.count { it.uuid !in flagged }
    return HealthData(
        score = if (withPassword.isEmpty()) 100 else healthy * 100 / withPassword.size,
        weak = weak,
        reused = reused,
        insecure = insecure,
        twoFA = SecurityAudit.missingTwoFactor(db.rootGroup, bin),
        old = old,
        total = withPassword.size,
        expired = expiry.expired,
        expiringSoon = expiry.expiringSoon,
        docsExpired = expiry.docsExpired,
        docsExpiringSoon = expiry.docsExpiringSoon,
    )
}

private class Expiry(
    val expired: List<KdbxEntry>,
    val expiringSoon: List<KdbxEntry>,
    val docsExpired: List<KdbxEntry>,
    val docsExpiringSoon: List<KdbxEntry>,
)

/**
 * Entries past their expiry time or reaching it within [EXPIRING_SOON_DAYS] days, and documents
 * (entries with a date field named like "Expiry date" or "Expiration", as the item templates make)
 * whose date is past or that near; the recycle bin is left out.
 */
private fun expiryOf(db: KdbxDatabase, now: Long): Expiry {
    /**
     * 30 × 86,400,000 ms = 2,592,000,000 ms. This is past Int's limit, so the Long literal keeps
     * it from overflowing.
     */
    val soon = now + EXPIRING_SOON_DAYS * 86_400_000L
    val entries = entriesOutsideBin(db)
    val timed = entries.filter { it.expires && it.expiryMillis != null }
    fun docDate(e: KdbxEntry): Long? = e.customFields
        .filter { it.dataType == CustomFieldType.DATE && it.key.contains("expir", ignoreCase = true) }
        .mapNotNull { f ->
            runCatching { LocalDate.parse(f.value.trim()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
                .getOrNull()
        }
        .minOrNull()
    val docs = entries.mapNotNull { e -> docDate(e)?.let { e to it } }
    return Expiry(
        expired = timed.filter { it.expiryMillis!! < now },
        expiringSoon = timed.filter { it.expiryMillis!! in now..soon },
        docsExpired = docs.filter { it.second < now }.map { it.first },
        docsExpiringSoon = docs.filter { it.second in now..soon }.map { it.first },
    )
}

/** How many entries and documents of [db] have expired, and how many expire within 30 days. */
fun expirySummary(db: KdbxDatabase): Pair<Int, Int> = expiryOf(db, System.currentTimeMillis()).let {
    (it.expired.size + it.docsExpired.size) to (it.expiringSoon.size + it.docsExpiringSoon.size)
}

/** The word for a 0–100 health score, in the generator's strength words (Very weak … Strong). */
internal fun secLabel(score: Int): String = tr("password_strength_" + (score / 20).coerceIn(0, 4))

/**
 * The password health of the open base [vault]: its score, then the weak, reused, old and
 * insecure-URL entries, those missing two-factor, and what has expired or expires soon. With
 * internet access and the breach check both allowed in Settings, a button looks the passwords up
 * in the breach-range API ([HIBP], only a hash prefix leaves the computer).
 */
@Composable
fun HealthScreen(vault: Vault) {
    var health by remember(vault) { mutableStateOf<HealthData?>(null) }
    var expiry by remember(vault) { mutableStateOf<Pair<Int, Int>?>(null) }
    val compromised = remember(vault) { mutableStateOf<List<KdbxEntry>>(emptyList()) }
    val checking = remember(vault) { mutableStateOf(false) }
    var checked by remember(vault) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(vault) {
        // The audit runs on Dispatchers.Default, so a large base does not hold up the UI.
        val (data, counts) = withContext(Dispatchers.Default) { healthOf(vault.db) to expirySummaryOf(vault) }
        health = data
        expiry = counts
    }
    val h = health
    // A spinner shows until the audit ends; nothing else is drawn.
    if (h == null) {
        CircularProgressIndicator(Modifier.testTag("health-loading"))
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            trf("health_score", h.score, secLabel(h.score)),
            Modifier.testTag("health-score"),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(trf("health_checked", h.total), color = MaterialTheme.colorScheme.onSurfaceVariant)
        expiry?.let { (expired, soon) ->
            Text(trf("health_expiry_summary", expired, soon), Modifier.testTag("health-expiry"))
        }
        HealthSection("weak", tr("health_weak"), h.weak)
        HealthSection(
            "reused", tr("health_reused"), h.reused.flatten(),
            h.reused.map { group -> group.joinToString(", ") { entryLabel(it) } },
        )
        HealthSection("old", tr("health_old"), h.old)
        HealthSection("insecure", tr("health_insecure"), h.insecure)
        HealthSection("twofa", tr("health_two_factor"), h.twoFA)
        HealthSection("expired", tr("health_expired"), h.expired)
        HealthSection("expiring", tr("health_expiring"), h.expiringSoon)
        if (h.docsExpired.isNotEmpty()) HealthSection("docs-expired", tr("health_docs_expired"), h.docsExpired)
        if (h.docsExpiringSoon.isNotEmpty()) {
            HealthSection("docs-expiring", tr("health_docs_expiring"), h.docsExpiringSoon)
        }

        // The breach check sends hash prefixes to an online service: only with both switches on.
        when {
            !Prefs.internetEnabled -> Text(tr("hint_enable_enrich"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            !Prefs.breachCheckEnabled -> {
                Text(tr("health_breach_off"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // checking is set before the launch, so the button is disabled at once.
                    Button(onClick = {
                        checking.value = true
                        scope.launch {
                            // Only audited entries are checked: nothing from the recycle bin or
                            // with quality checks off.
                            checkCompromised(auditedEntries(vault.db), compromised, checking)
                            checked = true
                        }
                    }, enabled = !checking.value, modifier = Modifier.testTag("breach-check")) {
                        Text(tr("health_breach_check"))
                    }
                    if (checking.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                }
                // A result shows only after a check has run and ended.
                if (checked && !checking.value) {
                    if (compromised.value.isEmpty()) {
                        Text(tr("health_breach_clean"), Modifier.testTag("health-breached"))
                    } else HealthSection("breached", tr("health_breached"), compromised.value)
                }
            }
        }
    }
}

/**
 * This gives, for example, "Mail (ann)", or the untitled word when the title is empty.
 */
private fun entryLabel(e: KdbxEntry): String =
    e.title.ifEmpty { tr("untitled") } + if (e.username.isNotEmpty()) " (${e.username})" else ""

/** One audit: its name and count, then one line per entry (or per [lines] when given). */
@Composable
private fun HealthSection(
    tag: String,
    title: String,
    entries: List<KdbxEntry>,
    lines: List<String> = entries.map(::entryLabel),
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            trf("health_count", title, entries.size), Modifier.testTag("health-$tag"),
            style = MaterialTheme.typography.titleSmall,
            color = if (entries.isEmpty()) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
        )
        for (line in lines) Text(line, Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodyMedium)
    }
}
