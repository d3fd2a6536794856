/*
 * Stand-in for Cafe Bazaar's billing library Poolakey (ir.cafebazaar.poolakey), which no registry
 * here serves and whose store app cannot run here. Only the calls Shop makes. It answers unpaid:
 * every purchase fails unless a test's own call, BazaarStandIn.approvePurchase, has approved it.
 */
package ir.cafebazaar.poolakey

import android.content.Context
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.callback.ConnectionCallback
import ir.cafebazaar.poolakey.callback.ConsumeCallback
import ir.cafebazaar.poolakey.callback.PurchaseCallback
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest

class Payment(context: Context, private val paymentConfiguration: PaymentConfiguration) {

    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val connectionCallback = ConnectionCallback().apply(callback)
        connectionCallback.onConnectionSucceed.invoke()
        return object : Connection {
            override fun disconnect() {
                connectionCallback.onDisconnected.invoke()
            }
        }
    }

    fun purchaseProduct(
        registry: ActivityResultRegistry,
        request: PurchaseRequest,
        callback: PurchaseCallback.() -> Unit
    ) {
        val purchaseCallback = PurchaseCallback().apply(callback)
        purchaseCallback.onPurchaseFlowBegan.invoke()
        val token = BazaarStandIn.approved.remove(request.productId)
        if (token == null) {
            purchaseCallback.onPurchaseFailed.invoke(IllegalStateException("not paid"))
        } else {
            BazaarStandIn.owned.add(token)
            purchaseCallback.onPurchaseSucceed.invoke(PurchaseInfo(request.productId, token, request.payload))
        }
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val consumeCallback = ConsumeCallback().apply(callback)
        if (BazaarStandIn.owned.remove(purchaseToken)) {
            consumeCallback.onConsumeSucceed.invoke()
        } else {
            consumeCallback.onConsumeFailed.invoke(IllegalStateException("no such purchase"))
        }
    }
}

interface Connection {
    fun disconnect()
}

/** What Bazaar would decide: a purchase of a product is paid only once a test approves it. */
object BazaarStandIn {
    internal val approved = HashMap<String, String>()
    internal val owned = HashSet<String>()

    fun approvePurchase(productId: String, purchaseToken: String) {
        approved[productId] = purchaseToken
    }
}
