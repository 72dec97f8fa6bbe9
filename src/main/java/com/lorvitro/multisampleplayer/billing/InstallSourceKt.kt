/*
 * Looks up which package installed this app, using the newer install-source API on Android R and
 * later and the deprecated call before that, then maps the result to a label.
 */
@file:JvmName("InstallSourceKt")

package com.lorvitro.multisampleplayer.billing

import android.content.Context
import android.os.Build

fun detectInstallSource(context: Context): InstallSource {
    val appContext = context.applicationContext
    val packageName = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            appContext.packageManager.getInstallSourceInfo(appContext.packageName)
                .installingPackageName
        } else {
            @Suppress("DEPRECATION")
            appContext.packageManager.getInstallerPackageName(appContext.packageName)
        }
    }.getOrNull()
    val label = when {
        packageName == "com.android.vending" -> "Google Play"
        packageName == null -> "Local build"
        else -> "Store build"
    }
    return InstallSource(packageName, label)
}
