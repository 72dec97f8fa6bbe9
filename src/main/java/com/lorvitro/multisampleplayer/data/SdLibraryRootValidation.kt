/*
 * Carries a validity flag plus an optional message and label, both defaulting to null.
 */
package com.lorvitro.multisampleplayer.data

data class SdLibraryRootValidation(
    val isValid: Boolean,
    val message: String? = null,
    val label: String? = null,
)
