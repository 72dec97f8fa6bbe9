/*
 * Records the installer package name and a display label for it.
 */
package com.lorvitro.multisampleplayer.billing

data class InstallSource(val packageName: String?, val label: String) {
    val isGooglePlay: Boolean = packageName == "com.android.vending"
}
