/*
 * Drives the Profile screen as a signed-in user whose fields are preset in preferences, checking
 * what update_profile receives and what is stored after it. A photo goes first to the file
 * server's upload_file.php, and the url in its answer becomes the profile value sent with the
 * save.
 */
package com.evnoria.friend

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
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
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {

    @Before
    fun signIn() {
        // Every field that update_profile sends is preset, so the asserted form shows which ones
        // the screen changed.
        prefs.edit().putString("token", "tok").putString("user_idd", "5").putString("username", "Sara")
            .putString("gender", "زن").putString("age", "24").putString("state", "البرز").putString("city", "کرج")
            .putString("bio", "hi").commit()
    }

    @Test
    fun changedNameAndCityAreSavedAndStored() {
        reply("/user/update_profile", """{"status":true}""")
        val profile = Robolectric.buildActivity(Profile::class.java).setup().get()
        profile.findViewById<EditText>(R.id.edt_name).setText("Sarah")
        // Spinner positions index both Register arrays: the state list and, per state, its city
        // list.
        val tehran = Register.array_spinner_state.indexOf("تهران")
        profile.findViewById<Spinner>(R.id.spinner_state).setSelection(tehran)
        // Picking a state resets the city to that state's first entry; selection events run on the
        // looper, hence the waits.
        waitFor { profile.city == Register.array_spinner_city[tehran][0] }
        profile.findViewById<Spinner>(R.id.spinner_city).setSelection(1)
        val city = Register.array_spinner_city[tehran][1]
        waitFor { profile.city == city }
        profile.findViewById<TextView>(R.id.txt_save).performClick()
        val sent = waitForRequest("/user/update_profile")
        // No profile photo is stored, so profile goes as an empty string.
        assertEquals(mapOf("token" to "tok", "username" to "Sarah", "profile" to "", "gender" to "زن", "age" to "24",
            "city" to city, "state" to "تهران", "bio" to "hi"), sent)
        // A true status finishes the screen and stores the name, city and state.
        waitFor { profile.isFinishing }
        assertEquals("Sarah", prefs.getString("username", ""))
        assertEquals(city, prefs.getString("city", ""))
        assertEquals("تهران", prefs.getString("state", ""))
    }

    @Test
    fun pickedPhotoIsUploadedAndBecomesTheProfile() {
        replies["/friendlychat/upload_file.php"] = { MockResponse().setBody("""{"status":true,"url":"http://host/p.jpg"}""") }
        reply("/user/update_profile", """{"status":true}""")
        val profile = Robolectric.buildActivity(Profile::class.java).setup().get()
        profile.findViewById<View>(R.id.img_profile).performClick()
        val pick = shadowOf(profile).nextStartedActivityForResult
        val photo = File(context.cacheDir, "me.jpg").apply { writeText("jpg") }
        // The picked file's URI comes back as the picker's result, which starts the upload.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor { profile.profile == "http://host/p.jpg" }
        // The id goes as plain text, not as a JSON string.
        assertTrue(bodies["/friendlychat/upload_file.php"]!!.contains("Content-Length: 1\r\n\r\n5\r\n"))
        profile.findViewById<TextView>(R.id.txt_save).performClick()
        assertEquals("http://host/p.jpg", waitForRequest("/user/update_profile")["profile"])
        waitFor { prefs.getString("profile", "") == "http://host/p.jpg" }

        // Leaving before the upload's answer loads nothing into the closed screen.
        val left = Robolectric.buildActivity(Profile::class.java).setup()
        left.get().findViewById<View>(R.id.img_profile).performClick()
        shadowOf(left.get()).receiveResult(shadowOf(left.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        left.pause().stop().destroy()
        // Waits for the second upload request, then sleeps and runs the looper so that its answer
        // reaches the destroyed screen within the test, which passes if that throws nothing.
        waitFor { requests.count { it.first == "/friendlychat/upload_file.php" } == 2 }
        Thread.sleep(300)
        waitFor { true }
    }

    @Test
    fun twoLetterNameIsRefused() {
        reply("/user/update_profile", """{"status":true}""")
        val profile = Robolectric.buildActivity(Profile::class.java).setup().get()
        // The spaces around the name don't count, so two letters remain and the save stops at the
        // toast.
        profile.findViewById<EditText>(R.id.edt_name).setText(" Al ")
        profile.findViewById<TextView>(R.id.txt_save).performClick()
        assertEquals(profile.getString(R.string.title2_layer_1), toast())
        // Gives any request time to be sent before checking that none was.
        Thread.sleep(200)
        assertNull(sent("/user/update_profile"))
        assertTrue(!profile.isFinishing)
    }
}
