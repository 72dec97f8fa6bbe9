/*
 * Holds a meter as two integers; label joins them, so 6 and 8 give "6/8".
 */
package com.lorvitro.multisampleplayer.performance

data class ClipMeter(
    val numerator: Int,
    val denominator: Int,
) {
    val label: String
        get() = "$numerator/$denominator"
}
