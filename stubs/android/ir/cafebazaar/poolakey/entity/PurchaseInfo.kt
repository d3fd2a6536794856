/* Stand-in for Poolakey (see ir.cafebazaar.poolakey.Payment): a paid purchase. */
package ir.cafebazaar.poolakey.entity

class PurchaseInfo(val productId: String, val purchaseToken: String, val payload: String?)
