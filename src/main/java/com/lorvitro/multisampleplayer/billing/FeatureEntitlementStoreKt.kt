/*
 * Opens the entitlement preferences and, on first use, carries keys over from an older preferences
 * file before returning them. A completion flag stored in the same file makes later calls skip the
 * copy.
 */
@file:JvmName("FeatureEntitlementStoreKt")

package com.lorvitro.multisampleplayer.billing

import android.content.Context
import android.content.SharedPreferences

private const val EntitlementPrefsName = "multi_sample_player_entitlements"

private const val LegacyEntitlementPrefsName = "touchgrid_entitlements"

private const val EntitlementMigrationComplete = "legacy_entitlements_migrated"

// Copies entries missing from the current prefs out of the legacy prefs file, once.
internal fun Context.multiSampleEntitlementPrefs(): SharedPreferences {
    val appContext = applicationContext
    val currentPrefs = appContext.getSharedPreferences(EntitlementPrefsName, Context.MODE_PRIVATE)
    if (currentPrefs.getBoolean(EntitlementMigrationComplete, false)) return currentPrefs

    val legacyPrefs = appContext.getSharedPreferences(LegacyEntitlementPrefsName, Context.MODE_PRIVATE)
    // Keys already present in the current file win, and values of types other than the five
    // listed, such as string sets, are dropped. The completion flag is written in the same edit as
    // the copied entries.
    currentPrefs.edit()
        .apply {
            legacyPrefs.all.forEach { (key, value) ->
                if (!currentPrefs.contains(key)) {
                    when (value) {
                        is Boolean -> putBoolean(key, value)
                        is String -> putString(key, value)
                        is Int -> putInt(key, value)
                        is Long -> putLong(key, value)
                        is Float -> putFloat(key, value)
                    }
                }
            }
        }
        .putBoolean(EntitlementMigrationComplete, true)
        .apply()
    return currentPrefs
}
