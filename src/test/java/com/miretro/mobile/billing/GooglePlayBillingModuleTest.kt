/*
 * Checks the FrenSpacePlayBilling module against the BillingClient shown here, whose catalogue
 * holds "plus" with monthly and yearly plans and "pro" with monthly only. It covers offer queries,
 * the purchase flow up to the client's cancel, purchase updates that either resolve the waiting
 * purchase or go out as an event, and owned purchases.
 */
package com.miretro.mobile.billing

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.miretro.mobile.AppHarness
import com.miretro.mobile.fillPlayConsole
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GooglePlayBillingModuleTest : AppHarness() {
  @Before
  fun fillCatalogue() = fillPlayConsole()

  private val module get() = reactContext.nativeModules.getValue("FrenSpacePlayBilling") as GooglePlayBillingModule

  /**
   * A null plan id goes into the map as a null value, as a JavaScript null would.
   */
  private fun offers(vararg plans: Pair<String, String?>) =
    JavaOnlyArray(plans.map { (product, plan) -> JavaOnlyMap(mutableMapOf("productId" to product, "basePlanId" to plan)) }.toMutableList())

  @Test
  fun queryOffersAnswersEachBasePlanInRequestOrder() {
    // Five requests give three answers in request order: "plus" with a null plan and "plus" weekly
    // get no entry. Each plan appears once, although the catalogue holds a base and an intro offer
    // for it. Its price and period come from the second pricing phase, not the first-week Rp0.
    assertEquals(
      "[{productId=pro, basePlanId=monthly, formattedPrice=Rp99.000, billingPeriod=P1M}, " +
        "{productId=plus, basePlanId=yearly, formattedPrice=Rp490.000, billingPeriod=P1Y}, " +
        "{productId=plus, basePlanId=monthly, formattedPrice=Rp49.000, billingPeriod=P1M}]",
      call("FrenSpacePlayBilling", "queryOffers", offers("pro" to "monthly", "plus" to "yearly", "plus" to null, "plus" to "monthly", "plus" to "weekly")).toString(),
    )
    // An empty request list resolves to an empty array.
    assertEquals("[]", call("FrenSpacePlayBilling", "queryOffers", offers()).toString())
  }

  @Test
  fun purchaseNeedsAQueriedOfferAndEndsUnpaid() {
    assertEquals("rejected unknown_offer", call("FrenSpacePlayBilling", "purchase", "plus", "yearly", "account"))
    call("FrenSpacePlayBilling", "queryOffers", offers("plus" to "yearly"))
    // send returns before the cancel posted by launchBillingFlow runs, so this purchase is still
    // open when the next one is rejected.
    val first = send("FrenSpacePlayBilling", "purchase", "plus", "yearly", "account")
    assertEquals("rejected purchase_in_progress", call("FrenSpacePlayBilling", "purchase", "plus", "yearly", "account"))
    // Idling the main looper delivers the posted USER_CANCELED answer, which resolves the first
    // purchase as cancelled.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("{outcome=cancelled}", first.value.toString())
    reactContext.currentActivity = null
    assertEquals("rejected no_activity", call("FrenSpacePlayBilling", "purchase", "plus", "yearly", "account"))
  }

  @Test
  fun paidAnswerResolvesTheWaitingPurchaseOrIsEmitted() {
    call("FrenSpacePlayBilling", "queryOffers", offers("plus" to "yearly"))
    val waiting = send("FrenSpacePlayBilling", "purchase", "plus", "yearly", "account")
    val paid = BillingResult(BillingClient.BillingResponseCode.OK)
    // Calling the listener directly plays Play's answer: with a purchase waiting, the PURCHASED
    // purchase resolves it.
    module.onPurchasesUpdated(paid, mutableListOf(Purchase("token-1", Purchase.PurchaseState.PURCHASED)))
    assertEquals("{outcome=purchased, purchases=[{purchaseToken=token-1, state=purchased}]}", waiting.value.toString())
    // With no purchase waiting, the pending purchase is expected as a
    // FrenSpacePlayPurchasesUpdated event in the context's jsCalls.
    module.onPurchasesUpdated(paid, mutableListOf(Purchase("token-2", Purchase.PurchaseState.PENDING)))
    assertEquals("[[FrenSpacePlayPurchasesUpdated, [{purchaseToken=token-2, state=pending}]]]", reactContext.jsCalls.toString())
  }

  @Test
  fun queryOwnedPurchasesOwnsNothing() {
    // queryPurchasesAsync here always answers an empty list, so nothing is owned.
    assertEquals("[]", call("FrenSpacePlayBilling", "queryOwnedPurchases").toString())
  }
}
