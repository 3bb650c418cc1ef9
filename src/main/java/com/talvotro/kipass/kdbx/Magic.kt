package com.talvotro.kipass.kdbx

private object Magic {
    /**
     * These two 32-bit signatures are held as Long so they stay positive, since both exceed
     * Int.MAX_VALUE.
     */
    const val SIG1 = 0x9AA2D903L
    const val SIG2 = 0xB54BFB67L
}
