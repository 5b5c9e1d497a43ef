/*
 * Checks billing under Robolectric, where no Google Play store service answers. After connecting,
 * one purchase launch and two restore calls are made. The purchase callback must never fire, and
 * the message callback must receive exactly two messages, each naming Google Play.
 */
package com.norvaza.app.data

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlayBillingManagerTest {
    @Test
    fun withoutAStoreEveryRequestIsToldAndNothingIsBought() {
        val purchases = mutableListOf<String>()
        val messages = mutableListOf<String>()
        val billing = PlayBillingManager(ApplicationProvider.getApplicationContext(), { id, _ -> purchases += id }, { messages += it })
        billing.startConnection()
        // Idling the main looper lets callbacks posted by the connection attempt run before the
        // requests are made.
        ShadowLooper.idleMainLooper()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        billing.launchSubscriptionPurchase(activity, "nexdraw_team_starter_monthly")
        billing.restoreActiveSubscriptions(false)
        billing.restoreActiveSubscriptions(true)
        // Runs the callbacks posted by the three requests before the counts are checked.
        ShadowLooper.idleMainLooper()
        billing.endConnection()
        assertTrue(purchases.isEmpty())
        assertTrue(messages.toString(), messages.size == 2 && messages.all { it.contains("Google Play") })
    }
}
