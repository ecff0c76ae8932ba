// Stand-in for Google Play Billing, a billing service that cannot be had here: only the members
// that the app calls. It connects, answers product queries from the catalogue that the Play
// Console's part fills, owns no purchases, and every purchase flow ends unpaid (user cancelled).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
    const val ITEM_ALREADY_OWNED = 7
  }

  object ProductType {
    const val SUBS = "subs"
  }

  var isReady = false
    private set

  /**
   * Play Billing connects asynchronously and reports setup later; here the client becomes ready
   * and onBillingSetupFinished gets OK before this returns.
   */
  fun startConnection(listener: BillingClientStateListener) {
    isReady = true
    listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
  }

  fun endConnection() {
    isReady = false
  }

  fun queryProductDetailsAsync(
    params: QueryProductDetailsParams,
    listener: (BillingResult, QueryProductDetailsResult) -> Unit,
  ) {
    val found = catalogue.filter { details ->
      params.productList.any { it.productId == details.productId && it.productType == details.productType }
    }
    listener(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(found))
  }

  /**
   * Always answers an empty list, whereas Play Billing returns the purchases the account owns.
   */
  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: (BillingResult, MutableList<Purchase>) -> Unit) {
    listener(BillingResult(BillingResponseCode.OK), mutableListOf())
  }

  /**
   * The activity and params are ignored and no purchase screen appears. The USER_CANCELED answer,
   * with null purchases, is posted to the main looper, so it arrives only after the caller returns
   * and the looper runs.
   */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    Handler(Looper.getMainLooper()).post {
      listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
    }
    return BillingResult(BillingResponseCode.OK)
  }

  class Builder {
    private var listener: PurchasesUpdatedListener? = null

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

    fun enablePendingPurchases(params: PendingPurchasesParams) = this

    fun build() = BillingClient(listener!!)
  }

  companion object {
    /** The products that the Play Console offers. */
    val catalogue = mutableListOf<ProductDetails>()

    fun newBuilder(context: Context) = Builder()
  }
}

interface BillingClientStateListener {
  fun onBillingSetupFinished(result: BillingResult)

  fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

class BillingResult(val responseCode: Int)

class Purchase(val purchaseToken: String, val purchaseState: Int) {
  object PurchaseState {
    const val PURCHASED = 1
    const val PENDING = 2
  }
}

class ProductDetails(
  val productId: String,
  val productType: String,
  val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
  class SubscriptionOfferDetails(
    val basePlanId: String,
    val offerId: String?,
    val offerToken: String,
    val pricingPhases: PricingPhases,
  )

  class PricingPhases(val pricingPhaseList: List<PricingPhase>)

  class PricingPhase(val formattedPrice: String, val billingPeriod: String)
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

/** Parameter objects: each is its own builder. */
class QueryProductDetailsParams {
  var productList = listOf<Product>()
    private set

  fun setProductList(productList: List<Product>) = apply { this.productList = productList }

  fun build() = this

  class Product {
    var productId = ""
      private set
    var productType = ""
      private set

    fun setProductId(productId: String) = apply { this.productId = productId }

    fun setProductType(productType: String) = apply { this.productType = productType }

    fun build() = this

    companion object {
      fun newBuilder() = Product()
    }
  }

  companion object {
    fun newBuilder() = QueryProductDetailsParams()
  }
}

class QueryPurchasesParams {
  fun setProductType(productType: String) = this

  fun build() = this

  companion object {
    fun newBuilder() = QueryPurchasesParams()
  }
}

class PendingPurchasesParams {
  fun enableOneTimeProducts() = this

  fun build() = this

  companion object {
    fun newBuilder() = PendingPurchasesParams()
  }
}

class BillingFlowParams {
  fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = this

  fun setObfuscatedAccountId(obfuscatedAccountId: String) = this

  fun build() = this

  class ProductDetailsParams {
    fun setProductDetails(productDetails: ProductDetails) = this

    fun setOfferToken(offerToken: String) = this

    fun build() = this

    companion object {
      fun newBuilder() = ProductDetailsParams()
    }
  }

  companion object {
    fun newBuilder() = BillingFlowParams()
  }
}
