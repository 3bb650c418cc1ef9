package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.FIDO2Factor
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File

/** Déverrouillage FIDO2 : lit le facteur FIDO2 de la base [f] puis obtient le secret de la clé via CTAP ;
 *  une base sans facteur ou un échec de la clé devient `Result.failure`. */
internal suspend fun fido2Result(f: File): Result<ByteArray> = runCatching {
    // A missing FIDO2 factor is thrown rather than returned, so it ends as Result.failure.
    val fac: FIDO2Factor = KdbxDatabase.fido2Factor(f.readBytes())
        ?: throw Fido2Exception("Cette base n'a pas de facteur FIDO2.")
    // These bytes become the success value.
    Fido2Ctap.assert(fac.relyingParty, fac.credentialID, fac.salt)
}
