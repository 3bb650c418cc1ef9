package com.talvotro.kipass.desktop

/**
 * Returns CloudLogin's Result as is, adding no handling of its own.
 */
private fun startSignIn(k: CloudKind): Result<Unit> = CloudLogin.signIn(k)
