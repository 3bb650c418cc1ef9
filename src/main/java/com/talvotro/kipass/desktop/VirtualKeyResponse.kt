package com.talvotro.kipass.desktop

/** Derives the virtual-key response for [seed] by delegating to [VirtualKey.response]; null when no key is stored. */
internal fun virtualKeyResponse(seed: ByteArray): ByteArray? = VirtualKey.response(seed)
