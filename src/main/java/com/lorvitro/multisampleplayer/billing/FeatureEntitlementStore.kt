/*
 * Persists per-feature unlocked and pending flags in the migrated entitlement preferences, keyed
 * by each feature's productId. grant and markPending record purchase progress, while reconcile
 * overwrites both flags from a fresh result; every write uses apply, so it is asynchronous.
 */
package com.lorvitro.multisampleplayer.billing

import android.content.Context

class FeatureEntitlementStore(context: Context) {
    private val prefs = context.multiSampleEntitlementPrefs()

    fun isUnlocked(feature: PremiumFeature): Boolean = prefs.getBoolean(unlockedKey(feature), false)

    fun isPending(feature: PremiumFeature): Boolean = prefs.getBoolean(pendingKey(feature), false)

    /**
     * Removes pending in the same edit so both flags change together.
     */
    fun grant(feature: PremiumFeature) {
        prefs.edit()
            .putBoolean(unlockedKey(feature), true)
            .remove(pendingKey(feature))
            .apply()
    }

    fun markPending(feature: PremiumFeature) {
        prefs.edit().putBoolean(pendingKey(feature), true).apply()
    }

    fun clearPending(feature: PremiumFeature) {
        prefs.edit().remove(pendingKey(feature)).apply()
    }

    /**
     * Never stores pending together with unlocked: for example, unlocked=true and pending=true
     * writes unlocked and removes pending. False flags delete their keys rather than storing
     * false.
     */
    fun reconcile(feature: PremiumFeature, unlocked: Boolean, pending: Boolean) {
        prefs.edit()
            .apply {
                if (unlocked) {
                    putBoolean(unlockedKey(feature), true)
                } else {
                    remove(unlockedKey(feature))
                }
                if (pending && !unlocked) {
                    putBoolean(pendingKey(feature), true)
                } else {
                    remove(pendingKey(feature))
                }
            }
            .apply()
    }

    private fun unlockedKey(feature: PremiumFeature): String = "feature_${feature.productId}_unlocked"

    private fun pendingKey(feature: PremiumFeature): String = "feature_${feature.productId}_pending"
}
