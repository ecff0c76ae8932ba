/*
 * Bridges Google Play Billing subscriptions to React Native JavaScript. A single lazily built
 * BillingClient is shared, and every bridge method runs its work through withConnection, which
 * either uses the ready client at once or connects first and rejects the promise if setup fails.
 * queryOffers fills productCache, and purchase reads only from that cache, so an offer's product
 * must be queried before it can be bought. purchase parks its promise in pendingPurchase until
 * onPurchasesUpdated settles it; updates with no waiting promise are emitted as an event instead.
 * invalidate rejects any waiting purchase and tears the client down.
 */
package com.miretro.mobile.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Talks to Google Play Billing directly for subscription purchases. Purchase tokens are never
 * stored or logged here — they are handed to JavaScript.
 */
class GooglePlayBillingModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), PurchasesUpdatedListener {
  /**
   * Built on first use by billingClient and set back to null by invalidate, so a later call builds
   * a fresh client.
   */
  private var client: BillingClient? = null
  /**
   * Keyed by productId and overwritten on every successful queryOffers; purchase can only start
   * for products present here.
   */
  private val productCache = mutableMapOf<String, ProductDetails>()
  /**
   * At most one purchase waits at a time. It is set just before the flow launches and cleared by
   * onPurchasesUpdated, by a failed launch or by invalidate.
   */
  private var pendingPurchase: Promise? = null

  override fun getName() = "FrenSpacePlayBilling"

  /**
   * Registers this module as the purchases listener, so results of launchBillingFlow arrive in
   * onPurchasesUpdated.
   */
  private fun billingClient(): BillingClient {
    val existing = client
    if (existing != null) return existing
    val built = BillingClient.newBuilder(context)
      .setListener(this)
      .enablePendingPurchases(
        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
      )
      .build()
    client = built
    return built
  }

  /**
   * When setup succeeds, block runs on the listener callback. When it fails, block never runs and
   * only the given promise is rejected.
   */
  private fun withConnection(promise: Promise, block: (BillingClient) -> Unit) {
    val activeClient = billingClient()
    if (activeClient.isReady) {
      block(activeClient)
      return
    }
    activeClient.startConnection(object : BillingClientStateListener {
      // Lets a single outcome settle the promise, so a disconnect after setup finished, or a
      // second callback, does not settle it again.
      private var settled = false
      override fun onBillingSetupFinished(result: BillingResult) {
        if (settled) return
        settled = true
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
          block(activeClient)
        } else {
          promise.reject("play_unavailable", "Google Play Billing belum tersedia di perangkat ini.")
        }
      }

      override fun onBillingServiceDisconnected() {
        if (settled) return
        settled = true
        promise.reject("play_unavailable", "Koneksi ke Google Play terputus. Coba lagi.")
      }
    })
  }

  @ReactMethod
  fun queryOffers(offers: ReadableArray, promise: Promise) {
    // Entries missing the map, productId or basePlanId are skipped silently. For example,
    // [{productId:"a",basePlanId:"m"},{productId:"a"}] yields only ("a","m").
    val requested = buildList {
      for (index in 0 until offers.size()) {
        val offer = offers.getMap(index) ?: continue
        val productId = offer.getString("productId") ?: continue
        val basePlanId = offer.getString("basePlanId") ?: continue
        add(productId to basePlanId)
      }
    }
    // Resolves an empty list without opening a connection.
    if (requested.isEmpty()) {
      promise.resolve(Arguments.createArray())
      return
    }

    // Product ids are de-duplicated, so ("a","monthly") and ("a","yearly") send a single query for
    // "a".
    withConnection(promise) { activeClient ->
      val productParams = requested.map { (productId) -> productId }
        .distinct()
        .map { productId ->
          QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        }
      val params = QueryProductDetailsParams.newBuilder().setProductList(productParams).build()
      activeClient.queryProductDetailsAsync(params) { result: BillingResult,
        queried: QueryProductDetailsResult,
        ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
          promise.reject("play_query_failed", "Harga dari Google Play belum dapat dimuat.")
          return@queryProductDetailsAsync
        }
        // Every returned product is cached, even when none of its requested base plans is found
        // below.
        val productList = queried.productDetailsList
        for (details in productList) {
          productCache[details.productId] = details
        }
        val resolved = Arguments.createArray()
        // Results keep the request order. Pairs whose product or base plan is missing are dropped
        // instead of failing the whole call.
        for ((productId, basePlanId) in requested) {
          val details = productList.firstOrNull { it.productId == productId } ?: continue
          // offerId == null selects the base plan itself rather than one of its offers. The last
          // pricing phase of that plan supplies the reported price and period.
          val phase = details.subscriptionOfferDetails
            ?.firstOrNull { it.basePlanId == basePlanId && it.offerId == null }
            ?.pricingPhases
            ?.pricingPhaseList
            ?.lastOrNull()
            ?: continue
          resolved.pushMap(
            Arguments.createMap().apply {
              putString("productId", productId)
              putString("basePlanId", basePlanId)
              putString("formattedPrice", phase.formattedPrice)
              putString("billingPeriod", phase.billingPeriod)
            },
          )
        }
        promise.resolve(resolved)
      }
    }
  }

  @ReactMethod
  fun purchase(
    productId: String,
    basePlanId: String,
    obfuscatedAccountId: String,
    promise: Promise,
  ) {
    // A second call is rejected and leaves the waiting purchase untouched.
    if (pendingPurchase != null) {
      promise.reject("purchase_in_progress", "Pembelian lain sedang berlangsung.")
      return
    }
    // The Play purchase screen needs a foreground activity to launch from.
    val activity = context.currentActivity
    if (activity == null) {
      promise.reject("no_activity", "Buka aplikasi terlebih dahulu, lalu coba lagi.")
      return
    }
    // Uses the same base-plan rule as queryOffers, so the offer token matches the price that was
    // shown.
    val details = productCache[productId]
    val offerDetails = details?.subscriptionOfferDetails
      ?.firstOrNull { it.basePlanId == basePlanId && it.offerId == null }
    if (details == null || offerDetails == null) {
      promise.reject("unknown_offer", "Paket Google Play tidak ditemukan. Muat ulang halaman ini.")
      return
    }

    withConnection(promise) { activeClient ->
      val productDetailsParams = listOf(
        BillingFlowParams.ProductDetailsParams.newBuilder()
          .setProductDetails(details)
          .setOfferToken(offerDetails.offerToken)
          .build(),
      )
      val flowParams = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(productDetailsParams)
        .setObfuscatedAccountId(obfuscatedAccountId)
        .build()
      // Set before launching so the listener finds the promise. A launch that does not return OK
      // clears it and rejects here, because no listener result settles it in that case.
      pendingPurchase = promise
      val result = activeClient.launchBillingFlow(activity, flowParams)
      if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        pendingPurchase = null
        promise.reject("purchase_failed", "Pembelian Google Play tidak dapat dimulai.")
      }
    }
  }

  @ReactMethod
  fun queryOwnedPurchases(promise: Promise) {
    withConnection(promise) { activeClient ->
      val params = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS)
        .build()
      // Resolves with every subscription the query returns, including pending ones, in the shape
      // built by purchasesToArray.
      activeClient.queryPurchasesAsync(params) { result: BillingResult,
        purchases: MutableList<Purchase>,
        ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
          promise.reject("play_query_failed", "Pembelian Google Play belum dapat dimuat.")
          return@queryPurchasesAsync
        }
        promise.resolve(purchasesToArray(purchases))
      }
    }
  }

  override fun onPurchasesUpdated(
    result: BillingResult,
    purchases: MutableList<Purchase>?,
  ) {
    // The promise is taken and cleared first, so it is settled once and a new purchase can start
    // right away.
    val promise = pendingPurchase
    pendingPurchase = null
    val code = result.responseCode
    if (code == BillingClient.BillingResponseCode.OK) {
      val array = purchasesToArray(purchases ?: emptyList())
      if (promise != null) {
        promise.resolve(
          Arguments.createMap().apply {
            putString("outcome", "purchased")
            putArray("purchases", array)
          },
        )
      } else {
        // A successful update with no waiting call is not lost; it goes to JavaScript as an event.
        emit(array)
      }
      return
    }
    // When no promise is waiting, cancelled, already-owned and failed results are dropped.
    when (code) {
      BillingClient.BillingResponseCode.USER_CANCELED ->
        promise?.resolve(
          Arguments.createMap().apply { putString("outcome", "cancelled") },
        )
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
        promise?.resolve(
          Arguments.createMap().apply { putString("outcome", "already_owned") },
        )
      else -> promise?.reject("purchase_failed", "Pembelian Google Play belum berhasil. Coba lagi.")
    }
  }

  /**
   * Only the token and state are exposed. States other than PURCHASED and PENDING map to
   * "unspecified".
   */
  private fun purchasesToArray(purchases: List<Purchase>): WritableArray {
    val array = Arguments.createArray()
    for (purchase in purchases) {
      array.pushMap(
        Arguments.createMap().apply {
          putString("purchaseToken", purchase.purchaseToken)
          putString(
            "state",
            when (purchase.purchaseState) {
              Purchase.PurchaseState.PURCHASED -> "purchased"
              Purchase.PurchaseState.PENDING -> "pending"
              else -> "unspecified"
            },
          )
        },
      )
    }
    return array
  }

  private fun emit(purchases: WritableArray) {
    // Without an active React instance the event is dropped rather than sent.
    if (!context.hasActiveReactInstance()) return
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("FrenSpacePlayPurchasesUpdated", purchases)
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Required by React Native's event emitter; no action needed.
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    // Required by React Native's event emitter; no action needed.
  }

  /**
   * The waiting purchase is rejected before the connection ends, so its JavaScript caller is not
   * left waiting.
   */
  override fun invalidate() {
    pendingPurchase?.reject("play_unavailable", "Pembelian dibatalkan.")
    pendingPurchase = null
    client?.endConnection()
    client = null
    super.invalidate()
  }
}
