/*
 * Buys a subscription on the shop screen through the Poolakey billing library. Each test starts
 * with a login token, a device id and a queued set_subscription reply. A purchase reaches the
 * server only after the billing side approves it, and the server's answer sets the subscription
 * pref.
 */
package com.evnoria.friend

import android.view.View
import android.widget.TextView
import com.evnoria.friend.activity.Shop
import ir.cafebazaar.poolakey.BazaarStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class ShopTest : AppTest() {
    lateinit var shop: Shop

    @Before
    fun open() {
        prefs.edit().putString("token", "tok").putString("android_id", "device-1").commit()
        reply("/user/set_subscription", """{"status":true,"message":"ok"}""")
        shop = Robolectric.buildActivity(Shop::class.java).setup().get()
    }

    @Test
    fun unpaidPurchaseShowsAnErrorAndSubscribesNothing() {
        // Before any plan row is tapped, the button shows btn_shop_2 and a click fails with
        // error_1.
        assertEquals(shop.getString(R.string.btn_shop_2), shop.findViewById<TextView>(R.id.txt_shop).text.toString())
        shop.findViewById<View>(R.id.txt_shop).performClick()
        assertEquals(shop.getString(R.string.error_1), toast())
        // Gives any stray request time to arrive before checking that none did.
        Thread.sleep(200)
        assertNull(sent("/user/set_subscription"))
        assertFalse(prefs.getBoolean("subscription", false))
    }

    @Test
    fun paidPurchaseIsSentConsumedAndStored() {
        shop.findViewById<View>(R.id.re_1).performClick()
        // re_1 selects sku sub_1, and the button switches to btn_shop_1.
        assertEquals("sub_1", shop.sku)
        assertEquals(shop.getString(R.string.btn_shop_1), shop.findViewById<TextView>(R.id.txt_shop).text.toString())
        // Marks sub_1 as paid, with a purchase token, before the click.
        BazaarStandIn.approvePurchase("sub_1", "purchase-1")
        shop.findViewById<View>(R.id.txt_shop).performClick()
        // The server gets the sku as product_id, along with the login token.
        assertEquals(mapOf("product_id" to "sub_1", "token" to "tok"), waitForRequest("/user/set_subscription"))
        waitFor { prefs.getBoolean("subscription", false) }
        assertEquals(shop.getString(R.string.succses), toast())
    }
}
