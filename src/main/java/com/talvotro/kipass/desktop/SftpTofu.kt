package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jcraft.jsch.JSchChangedHostKeyException
import kotlinx.coroutines.CompletableDeferred

/**
 * Trust-on-first-use confirmation bridge for SFTP host keys. When an attempt
 * throws [SftpHostKeyUnknownException], the prompt is published through
 * [pending]; calling [resolve] completes the suspended retry.
 */
object SftpTofu {
  /**
   * Compose state, so setting or clearing it recomposes whatever renders the host-key prompt.
   */
  var pending: SftpHostKeyConfirmation? by mutableStateOf(null)
    private set

  /**
   * A pinned server ("host:port") that showed another key, while the user is asked whether to
   * forget the pin; Compose state like [pending].
   */
  var changed: String? by mutableStateOf(null)
    private set

  private var decision: CompletableDeferred<Boolean>? = null

  fun resolve(trust: Boolean) {
    // Completing resumes the awaiting retry; with no prompt open this does nothing.
    decision?.complete(trust)
    decision = null
    pending = null
    changed = null
  }

  /**
   * [confirmed], and when the pinned key has changed the refusal offers forgetting the pin
   * ([SftpClient.forgetHostKey]): after that the call runs once more and the new key is asked
   * about as on first use. Declining rethrows the refusal.
   */
  suspend fun <T> withConfirmation(
    host: String,
    port: Int,
    attempt: suspend (expectedFingerprint: String?) -> T,
  ): T = try {
    confirmed(host, port, attempt)
  } catch (e: JSchChangedHostKeyException) {
    val deferred = CompletableDeferred<Boolean>()
    decision = deferred
    changed = "$host:$port"
    if (!deferred.await()) throw e
    SftpClient.forgetHostKey(host, port)
    confirmed(host, port, attempt)
  }

  /**
   * Wraps an SFTP call so the UI is asked once per TOFU prompt. If the user
   * trusts, the call is retried with the captured fingerprint as the
   * expected value. If they decline, the original exception rethrows.
   */
  private suspend fun <T> confirmed(
    host: String,
    port: Int,
    attempt: suspend (expectedFingerprint: String?) -> T,
  ): T {
    return try {
      attempt(null)
    } catch (e: SftpHostKeyUnknownException) {
      val deferred = CompletableDeferred<Boolean>()
      decision = deferred
      pending = SftpHostKeyConfirmation(host, port, e.fingerprint)
      // Suspends until resolve is called; the prompt stays published until then.
      val trust = deferred.await()
      // Declining rethrows the original exception, so callers see the same failure as without a
      // prompt.
      if (!trust) throw e
      // Only one retry, pinned to the captured fingerprint; a second unknown-key exception
      // propagates.
      attempt(e.fingerprint)
    }
  }
}
