package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.Passkey
import com.talvotro.kipass.kdbx.allEntries
import com.talvotro.kipass.kdbx.hasPasskey
import com.talvotro.kipass.kdbx.passkey
import com.talvotro.kipass.kdbx.removePasskey

/**
 * Runs an on-device importer into the open vault's root group, then returns the number of NEWLY
 * imported entries plus any passkeys found on them, keyed by entry uuid. New entries are found by
 * diffing the entry uuids before and after the import. Any passkey is REMOVED from the imported
 * entry; the caller handles the returned passkeys separately.
 */
private fun importForeignIntoVault(
	v: Vault,
	format: String,
	bytes: ByteArray,
	pwd: String,
): Pair<Int, HashMap<String, Passkey>> {
	// The uuid snapshot must be taken before the import, or every imported entry would count as
	// already present and nothing would be returned.
	val beforeIds = allEntries(v.db).map { it.uuid }.toSet()
	runImporter(format, bytes, pwd, v.db.rootGroup, true)
	val fresh = allEntries(v.db).filter { it.uuid !in beforeIds }
	val held = HashMap<String, Passkey>()
	for (e in fresh) {
		if (e.hasPasskey) {
			// A null passkey is not stored, yet removePasskey still runs, so the entry is cleared
			// either way.
			e.passkey?.let { held[e.uuid] = it }
			e.removePasskey()
		}
	}
	// The count covers all new entries, with or without passkeys.
	return fresh.size to held
}
