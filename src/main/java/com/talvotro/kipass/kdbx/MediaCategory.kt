package com.talvotro.kipass.kdbx

/**
 * Broad kind of media content, separate from the user-chosen attachment category.
 */
enum class MediaCategory { IMAGES, PDF, OTHER }
