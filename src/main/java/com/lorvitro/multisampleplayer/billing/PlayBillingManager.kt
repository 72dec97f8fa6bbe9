/*
 * Connects to Google Play Billing, loads one-time product details for every PremiumFeature, and
 * turns purchase results into entitlement changes in FeatureEntitlementStore. Each step is
 * reported as an immutable BillingUiState through onStateChanged. start() opens a connection, and
 * a successful setup triggers both a product query and a purchase query. The purchase results flow
 * into processPurchases, which records entitlements, acknowledges new purchases and recomputes the
 * sequencer flags. launchPurchase depends on an earlier product query having filled
 * productDetailsById. After construction, all writes to state go through updateState, which
 * applies them on the main thread.
 */
package com.lorvitro.multisampleplayer.billing

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * onStateChanged receives every new state on the main thread, including the unchanged re-emissions
 * that connectIfNeeded sends when it has nothing to do.
 */
class PlayBillingManager(
    context: Context,
    private val entitlementStore: FeatureEntitlementStore,
    private val onStateChanged: (BillingUiState) -> Unit,
) : PurchasesUpdatedListener {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Properties initialize in declaration order, so this must stay above localDebugPreview and
     * state, which both read it while the object is being built.
     */
    private val installSource = detectInstallSource(context)

    // Debuggable builds not installed from Google Play preview the sequencer.
    private val localDebugPreview = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
        !installSource.isGooglePlay
    /**
     * Registering this object as the listener routes the results of launchBillingFlow to
     * onPurchasesUpdated.
     */
    private val billingClient = BillingClient.newBuilder(appContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build(),
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * Stays empty until a product query succeeds, and each success replaces the whole map. A
     * product the store did not return has no key here, which launchPurchase reports as not
     * configured.
     */
    private var productDetailsById: Map<String, ProductDetails> = emptyMap()
    /**
     * Gates connectIfNeeded, so a connection is attempted only after start() or refresh() has set
     * this.
     */
    private var started = false
    /**
     * Prevents a second startConnection while one is outstanding. Either setup callback or stop()
     * clears it.
     */
    private var connectionInProgress = false
    /**
     * Seeded from the entitlement store and local-preview rules, so the UI has sequencer flags
     * before any store connection exists.
     */
    private var state = BillingUiState(
        storeLabel = installSource.label,
        status = initialStatus(),
        sequencerUnlocked = isUnlocked(PremiumFeature.BasicSequencer),
        sequencerPending = entitlementStore.isPending(PremiumFeature.BasicSequencer),
    )

    fun start() {
        started = true
        connectIfNeeded()
    }

    fun stop() {
        started = false
        connectionInProgress = false
        // runCatching keeps any exception from endConnection from escaping stop().
        runCatching { billingClient.endConnection() }
    }

    /**
     * When the client is not ready, this also sets started, so calling refresh before start still
     * leads to a connection.
     */
    fun refresh() {
        if (billingClient.isReady) {
            queryProductDetails()
            queryPurchases()
        } else {
            started = true
            connectIfNeeded()
        }
    }

    /**
     * Checks run in order: already unlocked, client not ready, no product details, no offer token.
     * Each early exit only updates the status, and the user has to try again.
     */
    fun launchPurchase(activity: Activity, feature: PremiumFeature) {
        if (isUnlocked(feature)) {
            updateState { it.copy(status = "${feature.displayName} already unlocked") }
            return
        }
        if (!billingClient.isReady) {
            updateState { it.copy(status = "Store not ready") }
            // start() only begins connecting, so this tap never opens the purchase flow itself.
            start()
            return
        }
        val details = productDetailsById[feature.productId]
        if (details == null) {
            updateState { it.copy(status = "${feature.displayName} is not configured in this store build") }
            // Re-queries products so a later attempt may find details that were missing or not yet
            // loaded.
            queryProductDetails()
            return
        }

        // Uses the first entry of the offer list and falls back to the single offer field. The
        // price shown in queryProductDetails uses the same selection.
        val offerToken = (
            details.oneTimePurchaseOfferDetailsList
                ?.firstOrNull()
                ?: details.oneTimePurchaseOfferDetails
            )
            ?.offerToken
        if (offerToken.isNullOrBlank()) {
            updateState { it.copy(status = "${feature.displayName} has no active purchase offer") }
            return
        }

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .setOfferToken(offerToken)
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .build()
        val result = billingClient.launchBillingFlow(activity, flowParams)
        // A successful launch only means the flow opened; the outcome arrives later through
        // onPurchasesUpdated.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            updateState { it.copy(status = "Purchase did not open: ${result.shortMessage()}") }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with no purchase list falls back to a full purchase query. A
                // non-empty list is handled as a partial update that can grant or mark pending but
                // never reconcile.
                if (purchases.isNullOrEmpty()) {
                    queryPurchases()
                } else {
                    processPurchases(purchases, authoritative = false)
                }
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                updateState { it.copy(status = "Purchase canceled") }
                // Re-syncing after a cancel lets the entitlement store catch up with the purchases
                // Play currently reports.
                if (billingClient.isReady) queryPurchases()
            }

            else -> updateState { it.copy(status = "Purchase failed: ${billingResult.shortMessage()}") }
        }
    }

    private fun connectIfNeeded() {
        // Even when nothing needs doing, the current state is re-emitted so every caller gets a
        // callback.
        if (!started || billingClient.isReady || connectionInProgress) {
            // Re-emit the current state unchanged.
            updateState { it }
            return
        }
        connectionInProgress = true
        updateState { it.copy(status = "Store connecting") }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                connectionInProgress = false
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    updateState { it.copy(status = "Store connected") }
                    queryProductDetails()
                    queryPurchases()
                } else {
                    updateState { it.copy(status = "Store unavailable: ${result.shortMessage()}") }
                }
            }

            // Only clears the flag and reports the disconnect; no reconnect is requested from
            // here.
            override fun onBillingServiceDisconnected() {
                connectionInProgress = false
                updateState { it.copy(status = "Store disconnected") }
            }
        })
    }

    /**
     * The local-preview check comes first. For example, a debuggable sideloaded build shows the
     * preview message even though it is not a Google Play install.
     */
    private fun initialStatus(): String = when {
        localDebugPreview -> "Local debug; sequencer preview unlocked"
        installSource.isGooglePlay -> "Store idle"
        else -> "Local build; paid features stay locked"
    }

    private fun queryProductDetails() {
        // A single request asks for one INAPP product per PremiumFeature entry.
        val products = PremiumFeature.entries.map { feature ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(feature.productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()
        billingClient.queryProductDetailsAsync(params) { result, queryResult ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // associateBy keeps the last entry if two details share a productId.
                productDetailsById = queryResult.productDetailsList.associateBy { it.productId }
                val sequencerDetails = productDetailsById[PremiumFeature.BasicSequencer.productId]
                val price = sequencerDetails?.let {
                    (
                        it.oneTimePurchaseOfferDetailsList
                            ?.firstOrNull()
                            ?: it.oneTimePurchaseOfferDetails
                        )
                        ?.formattedPrice
                }
                // Only the sequencer's price and availability go into the UI state; other products
                // are kept just for launchPurchase.
                updateState {
                    it.copy(
                        status = if (sequencerDetails == null) {
                            "Store ready; sequencer product missing"
                        } else {
                            "Store ready"
                        },
                        sequencerPrice = price,
                        sequencerAvailable = sequencerDetails != null,
                    )
                }
            } else {
                updateState { it.copy(status = "Products unavailable: ${result.shortMessage()}") }
            }
        }
    }

    private fun queryPurchases() {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // The query returns the full owned set, so its results are treated as
                // authoritative and reconciled rather than merged.
                processPurchases(purchases, authoritative = true)
            } else {
                updateState { it.copy(status = "Restore unavailable: ${result.shortMessage()}") }
            }
        }
    }

    private fun processPurchases(purchases: List<Purchase>, authoritative: Boolean) {
        // Every feature gets an entry, possibly empty. A purchase listing several products counts
        // toward each matching feature.
        val purchasesByFeature = PremiumFeature.entries.associateWith { feature ->
            purchases.filter { feature.productId in it.products }
        }

        // Each feature is reconciled with both flags, so a feature with no purchases is passed
        // unlocked=false and pending=false.
        if (authoritative) {
            purchasesByFeature.forEach { (feature, featurePurchases) ->
                val unlocked = featurePurchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                val pending = featurePurchases.any { it.purchaseState == Purchase.PurchaseState.PENDING }
                entitlementStore.reconcile(feature, unlocked = unlocked, pending = pending)
            }
        } else {
            // PURCHASED takes precedence over PENDING. A feature with neither state is left as the
            // store already has it.
            purchasesByFeature.forEach { (feature, featurePurchases) ->
                when {
                    featurePurchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED } ->
                        entitlementStore.grant(feature)
                    featurePurchases.any { it.purchaseState == Purchase.PurchaseState.PENDING } ->
                        entitlementStore.markPending(feature)
                }
            }
        }

        // Runs in both modes, so any PURCHASED purchase still unacknowledged is acknowledged on
        // every pass that sees it.
        purchasesByFeature.forEach { (feature, featurePurchases) ->
            featurePurchases
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }
                .forEach { acknowledge(it, feature) }
        }

        val hasAnyPurchase = purchasesByFeature.values.any { it.isNotEmpty() }
        // Example: an authoritative pass with zero purchases gives "Purchases synced". A partial
        // update whose purchases match no feature keeps the current status.
        val status = when {
            authoritative && hasAnyPurchase -> "Purchases restored"
            authoritative -> "Purchases synced"
            hasAnyPurchase -> "Purchase received"
            else -> state.status
        }
        // The flags are read back after the store has been updated above, so they reflect this
        // pass.
        updateState {
            it.copy(
                status = status,
                sequencerUnlocked = isUnlocked(PremiumFeature.BasicSequencer),
                sequencerPending = entitlementStore.isPending(PremiumFeature.BasicSequencer),
            )
        }
    }

    /**
     * A failed acknowledgement keeps the entitlement already recorded and only changes the status;
     * the purchase stays unacknowledged, so a later pass retries it.
     */
    private fun acknowledge(purchase: Purchase, feature: PremiumFeature) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                entitlementStore.clearPending(feature)
                updateState {
                    it.copy(
                        status = "${feature.displayName} unlocked",
                        sequencerUnlocked = isUnlocked(PremiumFeature.BasicSequencer),
                        sequencerPending = entitlementStore.isPending(PremiumFeature.BasicSequencer),
                    )
                }
            } else {
                updateState { it.copy(status = "Unlock saved; acknowledgement pending") }
            }
        }
    }

    /**
     * Local preview unlocks only BasicSequencer; every other feature depends entirely on the
     * entitlement store.
     */
    private fun isUnlocked(feature: PremiumFeature): Boolean =
        (localDebugPreview && feature == PremiumFeature.BasicSequencer) ||
            entitlementStore.isUnlocked(feature)

    /**
     * Billing callbacks may run off the main thread, so updates are posted there. Passing a
     * transform instead of a finished state means the change is applied to whatever state exists
     * when the posted block runs.
     */
    private fun updateState(transform: (BillingUiState) -> BillingUiState) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val nextState = transform(state)
            state = nextState
            onStateChanged(state)
        } else {
            mainHandler.post {
                val nextState = transform(state)
                state = nextState
                onStateChanged(state)
            }
        }
    }

    /**
     * A blank debug message falls back to the numeric code; for example, responseCode 3 with an
     * empty message gives "code 3".
     */
    private fun BillingResult.shortMessage(): String =
        debugMessage.takeIf { it.isNotBlank() } ?: "code $responseCode"
}
