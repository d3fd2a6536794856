/*
 * Walks the five-step registration screen, where count holds the current step and txt_continuation
 * advances only when the step's input is valid. The steps collect a name, a gender, an age and a
 * city that fills in asynchronously, then show a summary. The fifth Continue posts the form with
 * the stored android_id. On success the screen stores the token, the id and the login flag and
 * starts Main. A refusal shows a step-specific toast and leaves count unchanged.
 */
package com.evnoria.friend

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.evnoria.friend.activity.Main
import com.evnoria.friend.activity.Register
import com.evnoria.friend.activity.Splash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RegisterTest : AppTest() {
    lateinit var register: Register

    @Before
    fun open() {
        // Register reads the device id from prefs, so it is seeded before the activity is built.
        prefs.edit().putString("android_id", "device-2").commit()
        register = Robolectric.buildActivity(Register::class.java).setup().get()
    }

    fun Continue() = register.findViewById<TextView>(R.id.txt_continuation).performClick()

    @Test
    fun fiveStepsRegisterAndOpenMain() {
        reply("/user/register", """{"status":true,"token":"tok","id":"40"}""")
        register.findViewById<EditText>(R.id.edt_name).setText("Reza")
        Continue()
        register.findViewById<RadioButton>(R.id.radio_man).performClick()
        Continue()
        register.findViewById<EditText>(R.id.edt_age).setText("31")
        Continue()
        // The city is set asynchronously, and Continue at step 4 needs it.
        waitFor { register.city != "" }
        Continue()
        assertEquals(5, register.count)
        assertTrue(register.findViewById<TextView>(R.id.txt_answer).text.contains("Reza"))
        Continue()
        // The default city and state are the first entries of Register's arrays; radio_man sends
        // the gender value shown.
        assertEquals(mapOf("android_id" to "device-2", "username" to "Reza", "gender" to "مرد", "age" to "31",
            "city" to Register.array_spinner_city[0][0], "state" to Register.array_spinner_state[0]), waitForRequest("/user/register"))
        waitFor { register.isFinishing }
        assertEquals("tok", prefs.getString("token", ""))
        assertEquals("40", prefs.getString("user_idd", ""))
        assertTrue(prefs.getBoolean("login", false))
        assertEquals(Main::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachStepRefusesMissingInputAndBackStepsBack() {
        // " Al " is refused here, while "Ali" passes below.
        register.findViewById<EditText>(R.id.edt_name).setText(" Al ")
        Continue()
        assertEquals(register.getString(R.string.title2_layer_1), toast())
        assertEquals(1, register.count)
        register.findViewById<EditText>(R.id.edt_name).setText("Ali")
        Continue()
        Continue()
        assertEquals(register.getString(R.string.title2_layer_2), toast())
        assertEquals(2, register.count)
        register.findViewById<RadioButton>(R.id.radio_women).performClick()
        Continue()
        Continue()
        assertEquals(register.getString(R.string.title2_layer_3), toast())
        assertEquals(3, register.count)
        // The gender is stored in prefs once step 2 is passed, before registration.
        assertEquals("زن", prefs.getString("gender", ""))

        register.findViewById<ImageView>(R.id.img_back).performClick()
        assertEquals(2, register.count)
        assertEquals(View.VISIBLE, register.findViewById<View>(R.id.re_2).visibility)
        assertEquals(View.GONE, register.findViewById<View>(R.id.re_3).visibility)
        // Two system backs from step 2 end at Splash, and the screen finishes.
        register.onBackPressed()
        register.onBackPressed()
        assertEquals(Splash::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)
        assertTrue(register.isFinishing)
    }

    @Test
    fun refusedRegistrationShowsTheServersMessageAndStays() {
        reply("/user/register", """{"status":false,"message":"تکراری"}""")
        // Jumps straight to the last step, so Continue sends the registration without the earlier
        // inputs.
        register.count = 5
        Continue()
        waitFor { toast() == "تکراری" }
        assertTrue(!register.isFinishing)
        assertTrue(!prefs.getBoolean("login", false))
    }
}
