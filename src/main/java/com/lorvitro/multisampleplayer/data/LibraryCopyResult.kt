/*
 * Pairs a copied count with a skipped count that defaults to zero.
 */
package com.lorvitro.multisampleplayer.data

data class LibraryCopyResult(
    val copied: Int,
    val skipped: Int = 0
)
