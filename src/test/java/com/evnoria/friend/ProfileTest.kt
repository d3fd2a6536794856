package com.evnoria.friend

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.evnoria.friend.activity.Profile
import com.evnoria.friend.activity.Register
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class ProfileTest : AppTest() {

    @Before
    fun signIn() {
        prefs.edit().putString("token", "tok").putString("user_idd", "5").putString("username", "Sara")
            .putString("gender", "زن").putString("age", "24").putString("state", "البرز").putString("city", "کرج")
            .putString("bio", "hi").commit()
    }

    @Test
    fun changedNameAndCityAreSavedAndStored() {
        reply("/user/update_profile", """{"status":true}""")
        val profile = Robolectric.buildActivity(Profile::class.java).setup().get()
        profile.findViewById<EditText>(R.id.edt_name).setText("Sarah")
        val tehran = Register.array_spinner_state.indexOf("تهران")
        profile.findViewById<Spinner>(R.id.spinner_state).setSelection(tehran)
        waitFor { profile.city == Register.array_spinner_city[tehran][0] }
        profile.findViewById<Spinner>(R.id.spinner_city).setSelection(1)
        val city = Register.array_spinner_city[tehran][1]
        waitFor { profile.city == city }
        profile.findViewById<TextView>(R.id.txt_save).performClick()
        val sent = waitForRequest("/user/update_profile")
        assertEquals(mapOf("token" to "tok", "username" to "Sarah", "profile" to "", "gender" to "زن", "age" to "24",
            "city" to city, "state" to "تهران", "bio" to "hi"), sent)
        waitFor { profile.isFinishing }
        assertEquals("Sarah", prefs.getString("username", ""))
        assertEquals(city, prefs.getString("city", ""))
        assertEquals("تهران", prefs.getString("state", ""))
    }

    @Test
    fun twoLetterNameIsRefused() {
        reply("/user/update_profile", """{"status":true}""")
        val profile = Robolectric.buildActivity(Profile::class.java).setup().get()
        profile.findViewById<EditText>(R.id.edt_name).setText(" Al ")
        profile.findViewById<TextView>(R.id.txt_save).performClick()
        assertEquals(profile.getString(R.string.title2_layer_1), toast())
        Thread.sleep(200)
        assertNull(sent("/user/update_profile"))
        assertTrue(!profile.isFinishing)
    }
}
