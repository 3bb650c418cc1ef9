package com.talvotro.kipass.desktop

/** Canto da alça de recorte. */
internal enum class CropCorner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
