/*
 * Buys and restores the team-plan subscriptions through Google Play Billing. A completed purchase
 * is acknowledged and handed to onSubscriptionPurchased with its product id and purchase token, so
 * the caller can have the team bridge verify it; nothing here grants a plan. Every problem the
 * user should know of (no store, product not found, cancelled, pending, nothing to restore) goes
 * to onMessage. The billing library calls its listeners on the main thread.
 */
package com.norvaza.app.data

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

class PlayBillingManager(
    context: Context,
    private val onSubscriptionPurchased: (productId: String, purchaseToken: String) -> Unit,
    private val onMessage: (String) -> Unit
) : PurchasesUpdatedListener {

    private val billingClient: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /** The store's answer to the last connection attempt, shown when a purchase can't start. */
    @Volatile private var lastSetupMessage: String? = null

    /**
     * Connects to Google Play; once connected, active subscriptions are checked silently so a
     * purchase made elsewhere reaches the caller.
     */
    fun startConnection() {
        if (billingClient.isReady) return
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    lastSetupMessage = null
                    restoreActiveSubscriptions(true)
                } else {
                    lastSetupMessage = describe(result)
                }
            }

            override fun onBillingServiceDisconnected() {
                lastSetupMessage = "Google Play Billing disconnected"
            }
        })
    }

    fun endConnection() {
        billingClient.endConnection()
    }

    /** Looks the subscription up and opens Google Play's purchase sheet for its first offer. */
    fun launchSubscriptionPurchase(activity: Activity, productId: String) {
        if (!billingClient.isReady) {
            onMessage("Google Play Billing is not available: ${lastSetupMessage ?: "not connected yet"}. Try again in a moment.")
            startConnection()
            return
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()
        billingClient.queryProductDetailsAsync(params) { result, detailsList ->
            val details = detailsList.firstOrNull { it.productId == productId }
            val offerToken = details?.subscriptionOfferDetails?.firstOrNull()?.offerToken
            if (result.responseCode != BillingClient.BillingResponseCode.OK || details == null || offerToken == null) {
                onMessage("Subscription \"$productId\" is not available on Google Play: ${describe(result)}")
                return@queryProductDetailsAsync
            }
            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details)
                            .setOfferToken(offerToken)
                            .build()
                    )
                )
                .build()
            activity.runOnUiThread {
                val launch = billingClient.launchBillingFlow(activity, flowParams)
                if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
                    onMessage("Could not open Google Play purchase: ${describe(launch)}")
                }
            }
        }
    }

    /**
     * Hands every active subscription on to onSubscriptionPurchased. Silent mode reports nothing
     * when there is no store or no subscription.
     */
    fun restoreActiveSubscriptions(silent: Boolean) {
        if (!billingClient.isReady) {
            if (!silent) onMessage("Google Play Billing is not available: ${lastSetupMessage ?: "not connected yet"}.")
            startConnection()
            return
        }
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                if (!silent) onMessage("Could not check Google Play subscriptions: ${describe(result)}")
                return@queryPurchasesAsync
            }
            val active = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            if (active.isEmpty()) {
                if (!silent) onMessage("No active team subscription found on Google Play.")
                return@queryPurchasesAsync
            }
            active.forEach { handlePurchase(it) }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases.orEmpty().forEach { handlePurchase(it) }
            BillingClient.BillingResponseCode.USER_CANCELED -> onMessage("Purchase cancelled.")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> restoreActiveSubscriptions(false)
            else -> onMessage("Purchase failed: ${describe(result)}")
        }
    }

    /** Only a completed purchase is reported; a pending one waits for Google Play. */
    private fun handlePurchase(purchase: Purchase) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                if (!purchase.isAcknowledged) {
                    val ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.acknowledgePurchase(ack) { ackResult ->
                        if (ackResult.responseCode != BillingClient.BillingResponseCode.OK) {
                            onMessage("Google Play could not confirm the purchase: ${describe(ackResult)}")
                        }
                    }
                }
                purchase.products.forEach { productId -> onSubscriptionPurchased(productId, purchase.purchaseToken) }
            }
            Purchase.PurchaseState.PENDING -> onMessage("Purchase pending: Google Play will finish it once the payment clears.")
            else -> Unit
        }
    }

    private fun describe(result: BillingResult): String =
        result.debugMessage.removeSuffix(".").takeIf { it.isNotBlank() } ?: "Google Play response ${result.responseCode}"
}
