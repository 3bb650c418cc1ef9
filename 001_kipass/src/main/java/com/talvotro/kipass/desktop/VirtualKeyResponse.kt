package com.talvotro.kipass.desktop

/** Derives the virtual-key response for [seed] by delegating to [VirtualKey.response]. */
private fun virtualKeyResponse(seed: ByteArray): ByteArray = VirtualKey.response(seed)
