package com.talvotro.kipass.desktop

/**
 * 画像の表示・編集モード。
 */
internal enum class ImageEditMode { VIEW, CROP, STRAIGHTEN, FILTER, REDACT }
