/* Stand-in for Poolakey (see ir.cafebazaar.poolakey.Payment): the payment settings. */
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(val localSecurityCheck: SecurityCheck)

sealed class SecurityCheck {
    class Enable(val rsaPublicKey: String) : SecurityCheck()
}
