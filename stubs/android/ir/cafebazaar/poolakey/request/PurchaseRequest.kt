/* Stand-in for Poolakey (see ir.cafebazaar.poolakey.Payment): what is bought. */
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val payload: String? = null)
