/*
 * Sends a seed as a YubiKey challenge; exceptions become a failed Result.
 */
package com.talvotro.kipass.desktop

internal fun yubiKeyChallengeAttempt(seed: ByteArray): Result<ByteArray> =
    runCatching { YubiKeyHid.challengeResponse(seed) }
