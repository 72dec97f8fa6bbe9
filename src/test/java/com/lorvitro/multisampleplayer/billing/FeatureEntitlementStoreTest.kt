/*
 * Checks how FeatureEntitlementStore keeps the unlocked and pending flags for one premium feature.
 * It also checks how a new store copies flags from an older preferences file. state() pairs the
 * two flags so each reconcile step can be asserted in one line.
 */
package com.lorvitro.multisampleplayer.billing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureEntitlementStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val feature = PremiumFeature.BasicSequencer

    private fun FeatureEntitlementStore.state() = isUnlocked(feature) to isPending(feature)

    @Test
    fun reconcileNeverKeepsPendingOnceUnlocked() {
        val store = FeatureEntitlementStore(context)
        store.reconcile(feature, unlocked = false, pending = true)
        assertEquals(false to true, store.state())
        // Unlocked wins, so a pending flag passed together with unlocked=true is dropped.
        store.reconcile(feature, unlocked = true, pending = true)
        assertEquals(true to false, store.state())
        // Passing both flags as false clears the unlocked state too.
        store.reconcile(feature, unlocked = false, pending = false)
        assertEquals(false to false, store.state())
    }

    @Test
    fun legacyEntitlementsAreCopiedOnlyOnce() {
        val legacy = context.getSharedPreferences("touchgrid_entitlements", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the flag is stored before the store reads it.
        legacy.edit().putBoolean("feature_basic_sequencer_unlock_unlocked", true).commit()
        assertTrue(FeatureEntitlementStore(context).isUnlocked(feature))
        assertTrue(
            context.getSharedPreferences("multi_sample_player_entitlements", Context.MODE_PRIVATE)
                .getBoolean("feature_basic_sequencer_unlock_unlocked", false),
        )

        // A legacy pending flag written after the first copy is not picked up by a new store.
        legacy.edit().putBoolean("feature_basic_sequencer_unlock_pending", true).commit()
        assertFalse(FeatureEntitlementStore(context).isPending(feature))
    }
}
