/*
 * Starts the splash screen, which logs in with the device's ANDROID_ID and decides where
 * txt_continuation leads: Main after a successful login, Register after a refused one. Start
 * writes the secure setting before building, so the login form carries a known id. Login results
 * land in prefs, and active turns true once the login attempt has settled.
 */
package com.evnoria.friend

import android.provider.Settings
import android.widget.TextView
import com.evnoria.friend.activity.Main
import com.evnoria.friend.activity.Register
import com.evnoria.friend.activity.Splash
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SplashTest : AppTest() {

    fun Start(): Splash {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        return Robolectric.buildActivity(Splash::class.java).setup().get()
    }

    @Test
    fun knownDeviceStoresProfileAndContinuesToMain() {
        reply("/user/login", """{"status":true,"token":"tok","id":"7","username":"Sara","profile":"p.png","bio":"hi",
            "gender":"زن","age":"24","city":"کرج","state":"البرز"}""")
        val splash = Start()
        assertEquals("device-1", waitForRequest("/user/login")["android_id"])
        waitFor { prefs.getBoolean("login", false) }
        assertEquals("tok", prefs.getString("token", ""))
        assertEquals("7", prefs.getString("user_idd", ""))
        assertEquals("کرج", prefs.getString("city", ""))
        splash.findViewById<TextView>(R.id.txt_continuation).performClick()
        assertEquals(Main::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun unknownDeviceContinuesToRegister() {
        // Delayed 1.5 s so the first tap lands while the login is still pending.
        reply("/user/login", """{"status":false}""", 1500)
        val splash = Start()
        val continuation = splash.findViewById<TextView>(R.id.txt_continuation)
        continuation.performClick()
        // While the login is pending, a tap only shows the please toast.
        assertEquals(splash.getString(R.string.please), toast())
        waitFor { splash.active }
        continuation.performClick()
        assertEquals(Register::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun failedLoginsUseUpFiveTriesThenAllowRegister() {
        // Every login attempt gets a 500.
        replies["/user/login"] = { okhttp3.mockwebserver.MockResponse().setResponseCode(500) }
        val splash = Start()
        waitFor { splash.active }
        // Five attempts go out, counter ends at 0, and the server error is toasted.
        assertEquals(5, requests.count { it.first == "/user/login" })
        assertEquals(0, splash.counter)
        assertEquals("Server Error", toast())
    }
}
