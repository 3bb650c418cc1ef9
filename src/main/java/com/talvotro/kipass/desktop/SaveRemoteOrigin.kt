/*
 * Writes the origin as JSON to RemoteStore under its own store key.
 */
package com.talvotro.kipass.desktop

internal suspend fun saveRemoteOrigin(origin: RemoteOrigin) {
            RemoteStore.save(origin.storeKey, origin.toJson())
        }
