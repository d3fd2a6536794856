/* Stand-in for Poolakey (see ir.cafebazaar.poolakey.Payment): the answers to its calls. */
package ir.cafebazaar.poolakey.callback

import ir.cafebazaar.poolakey.entity.PurchaseInfo

class ConnectionCallback {
    internal var onConnectionSucceed: () -> Unit = {}
    internal var onConnectionFailed: (Throwable) -> Unit = {}
    internal var onDisconnected: () -> Unit = {}

    fun connectionSucceed(block: () -> Unit) { onConnectionSucceed = block }
    fun connectionFailed(block: (Throwable) -> Unit) { onConnectionFailed = block }
    fun disconnected(block: () -> Unit) { onDisconnected = block }
}

/**
 * In this stub Payment never fires failedToBeginFlow or purchaseCanceled, which the library raises
 * when the flow cannot start or the user cancels.
 */
class PurchaseCallback {
    internal var onPurchaseFlowBegan: () -> Unit = {}
    internal var onFailedToBeginFlow: (Throwable) -> Unit = {}
    internal var onPurchaseSucceed: (PurchaseInfo) -> Unit = {}
    internal var onPurchaseCanceled: () -> Unit = {}
    internal var onPurchaseFailed: (Throwable) -> Unit = {}

    fun purchaseFlowBegan(block: () -> Unit) { onPurchaseFlowBegan = block }
    fun failedToBeginFlow(block: (Throwable) -> Unit) { onFailedToBeginFlow = block }
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { onPurchaseSucceed = block }
    fun purchaseCanceled(block: () -> Unit) { onPurchaseCanceled = block }
    fun purchaseFailed(block: (Throwable) -> Unit) { onPurchaseFailed = block }
}

class ConsumeCallback {
    internal var onConsumeSucceed: () -> Unit = {}
    internal var onConsumeFailed: (Throwable) -> Unit = {}

    fun consumeSucceed(block: () -> Unit) { onConsumeSucceed = block }
    fun consumeFailed(block: (Throwable) -> Unit) { onConsumeFailed = block }
}
