/*
 * Covers the search menu in Main, the order dialog and the Search screen, signed in as user 5 with
 * a stored city and rules and profile_show already set. For a non-subscriber, VIP entries open a
 * dialog whose txt_dic names the feature instead of starting Search. For a subscriber they start
 * Search with a type extra. Search asks /user/get_search page by page with its filters and leaves
 * the signed-in user out of the results. Its rows open a profile or a chat, and a typed name of
 * three or more letters enables a separate username search. Tests read
 * ShadowDialog.getLatestDialog and the next started activity right after each action, so each
 * check sees the dialog or intent that action produced.
 */
package com.evnoria.friend

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.appyvet.materialrangebar.RangeBar
import com.evnoria.friend.activity.Chat
import com.evnoria.friend.activity.Main
import com.evnoria.friend.activity.ProfileUser
import com.evnoria.friend.activity.Search
import com.evnoria.friend.activity.Shop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import okhttp3.mockwebserver.MockResponse

class SearchTest : AppTest() {
    /**
     * Three users: 9 online, 5 the signed-in user, and 11 offline in another city; the lists
     * asserted below are this set after filtering.
     */
    val users = """{"status":true,"product":[
        {"id":"9","username":"Nima","profile":"","age":"30","city":"کرج","online":1},
        {"id":"5","username":"Me","profile":"","age":"20","city":"کرج","online":1},
        {"id":"11","username":"Bot","profile":"","age":"25","city":"تهران","online":0}]}"""

    @Before
    fun signIn() {
        prefs.edit().putString("user_idd", "5").putString("city", "کرج").putBoolean("profile_show", true).putBoolean("rules", true).commit()
    }

    fun OpenMenu(subscription: Boolean): Main {
        prefs.edit().putBoolean("subscription", subscription).commit()
        // Notification permission is granted before Main is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        // Tapping img_search shows the search menu as the latest dialog.
        main.findViewById<TextView>(R.id.img_search).performClick()
        return main
    }

    fun Started(main: Main): Intent {
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Search::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun searchMenuOpensSearchAndGatesItsVipEntries() {
        val main = OpenMenu(subscription = false)
        val menu = ShadowDialog.getLatestDialog()
        menu.findViewById<View>(R.id.re_all).performClick()
        // The VIP dialog opens over the menu, which stays showing.
        assertEquals(main.getString(R.string.vip_all), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txt_dic).text.toString())
        assertTrue(menu.isShowing)
        menu.findViewById<View>(R.id.re_nazdik).performClick()
        assertEquals(main.getString(R.string.vip_nazdik), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txt_dic).text.toString())
        // Free entries each start Search with their own type extra.
        for ((entry, type) in listOf(R.id.re_random to "random", R.id.re_city to "city", R.id.re_online to "online")) {
            menu.findViewById<View>(entry).performClick()
            assertEquals(type, Started(main).getStringExtra("type"))
        }
        val vip = OpenMenu(subscription = true)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.re_all).performClick()
        assertEquals("all", Started(vip).getStringExtra("type"))
    }

    @Test
    fun orderTakesGenderOwnCityAndAges() {
        val main = OpenMenu(subscription = false)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.re_order).performClick()
        val order = ShadowDialog.getLatestDialog()
        order.findViewById<Switch>(R.id.sw_women).isChecked = true
        // Turning the women switch on turns the man switch off.
        assertFalse(order.findViewById<Switch>(R.id.sw_man).isChecked)
        order.findViewById<Switch>(R.id.sw_city).isChecked = true
        // For a non-subscriber the city switch springs back off and the VIP order dialog opens;
        // its txt_vip leads to Shop.
        assertFalse(order.findViewById<Switch>(R.id.sw_city).isChecked)
        val vip = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.vip_order), vip.findViewById<TextView>(R.id.txt_dic).text.toString())
        vip.findViewById<View>(R.id.txt_vip).performClick()
        assertEquals(Shop::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        order.findViewById<RangeBar>(R.id.rangebar).setValues(20f, 35f)
        order.findViewById<View>(R.id.txt_search).performClick()
        val intent = Started(main)
        // The city stays empty because the switch was refused, and the gender is the women value.
        assertEquals(listOf("order", "زن", ""), listOf(intent.getStringExtra("type"), intent.getStringExtra("gender"), intent.getStringExtra("city")))
        assertEquals(listOf(20, 35), listOf(intent.getIntExtra("age_start", 0), intent.getIntExtra("age_end", 0)))

        val vipMain = OpenMenu(subscription = true)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.re_order).performClick()
        ShadowDialog.getLatestDialog().findViewById<Switch>(R.id.sw_city).isChecked = true
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txt_search).performClick()
        val own = Started(vipMain)
        // For a subscriber the city switch sends the stored city, the gender falls back to the man
        // switch, and the ages keep the default range 15 to 99.
        assertEquals(listOf("کرج", "مرد", 15, 99), listOf(own.getStringExtra("city"), own.getStringExtra("gender"),
            own.getIntExtra("age_start", 0), own.getIntExtra("age_end", 0)))
    }

    fun Open(subscription: Boolean, type: String = "city"): Search {
        prefs.edit().putBoolean("subscription", subscription).commit()
        val intent = Intent(context, Search::class.java).putExtra("type", type).putExtra("title", "t")
        return Robolectric.buildActivity(Search::class.java, intent).setup().get()
    }

    @Test
    fun searchPagesNamesAndStartsAChat() {
        replyFirstPage("/user/get_search", users)
        reply("/user/get_search_user", """{"status":true,"product":[{"id":"12","username":"Nilo","profile":"","age":"22","city":"قم","online":0}]}""")
        reply("/room/set_chat", """{"status":true,"room":"r7","type":"2"}""")
        val search = Open(subscription = false)
        // The first page sends page 1, the type, the default ages as strings, the stored city and
        // an empty gender.
        assertEquals(mapOf("page" to "1", "type" to "city", "age_start" to "15", "age_end" to "99", "city" to "کرج", "gender" to ""),
            firstRequest("/user/get_search"))
        waitFor { search.active }
        // The screen asks for page 2 by itself once page 1 is shown.
        waitFor { sent("/user/get_search")?.get("page") == "2" }
        // Of the three users, own id 5 is dropped, leaving 9 and 11 in server order.
        assertEquals(listOf("9", "11"), search.array_search.map { it.id })
        waitFor { search.re_main.findViewHolderForAdapterPosition(0) != null }
        val row = search.re_main.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Nima", row.findViewById<TextView>(R.id.txt_name).text.toString())
        row.findViewById<View>(R.id.re_profile).performClick()
        assertEquals(ProfileUser::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)
        // img_comment sends set_chat with my_id and the row's user_id. Chat opens once sendMessage
        // is true, carrying the room and type from the reply.
        row.findViewById<View>(R.id.img_comment).performClick()
        assertEquals(mapOf("my_id" to "5", "user_id" to "9"), waitForRequest("/room/set_chat"))
        waitFor { search.sendMessage }
        val chat = shadowOf(search).nextStartedActivity
        assertEquals(Chat::class.java.name, chat.component!!.className)
        assertEquals(listOf("9", "r7", "2"), listOf(chat.getStringExtra("id"), chat.getStringExtra("room"), chat.getStringExtra("type")))

        val txt_search = search.findViewById<TextView>(R.id.txt_search)
        search.findViewById<EditText>(R.id.edt_search).setText("Ni")
        // Two letters keep the search button hidden, and a third letter shows it.
        assertEquals(View.INVISIBLE, txt_search.visibility)
        search.findViewById<EditText>(R.id.edt_search).setText("Nil")
        assertEquals(View.VISIBLE, txt_search.visibility)
        txt_search.performClick()
        assertEquals("Nil", waitForRequest("/user/get_search_user")["username"])
        waitFor { search.re_search.visibility == View.VISIBLE }
        // Username results appear in re_search while re_main is hidden.
        assertEquals(View.INVISIBLE, search.re_main.visibility)
    }

    @Test
    fun subscribersDoNotSeeTheBotsAndOthersSeeTheirStoredOnlineState() {
        replyFirstPage("/user/get_search", users)
        val vip = Open(subscription = true, type = "random")
        waitFor { vip.active }
        // With a subscription only user 9 remains: own id 5 and the offline entry 11 are both
        // gone.
        assertEquals(listOf("9"), vip.array_search.map { it.id })
        // A random search sends an empty city.
        assertEquals("", waitForRequest("/user/get_search")["city"])

        // online_fake_11 together with start_11 makes user 11 show as online for a non-subscriber.
        prefs.edit().putBoolean("online_fake_11", true).putInt("start_11", 1).commit()
        val other = Open(subscription = false)
        waitFor { other.active }
        assertEquals(1, other.array_search.first { it.id == "11" }.online)
    }

    @Test
    fun refusedChatShowsTheServersMessage() {
        replyFirstPage("/user/get_search", users)
        reply("/room/set_chat", """{"status":false,"message":"مسدود"}""")
        val search = Open(subscription = false)
        waitFor { search.active }
        search.SendChat("9")
        waitFor { toast() == "مسدود" }
        // After the refusal sendMessage is true again, so another chat can be asked for.
        assertTrue(search.sendMessage)
        search.SendChat("5")
        // SendChat with the own id sends nothing, leaving a single set_chat request.
        assertEquals(1, requests.count { it.first == "/room/set_chat" })
    }

    @Test
    fun aFailedPageIsAskedForAgainOnTheNextScroll() {
        // Page 1 returns 20 users with ids 20 to 39, so scrolling to position 19 reaches the end
        // of the list.
        val many = (20..39).joinToString(",", "{\"status\":true,\"product\":[", "]}") {
            """{"id":"$it","username":"U$it","profile":"","age":"30","city":"کرج","online":1}""" }
        var failures = 0
        // Page 1 always succeeds; the first request for a later page fails with 500, and later
        // requests return the three users.
        replies["/user/get_search"] = { form ->
            if (form["page"] == "1") MockResponse().setBody(many)
            else if (failures++ == 0) MockResponse().setResponseCode(500) else MockResponse().setBody(users) }
        val search = Open(subscription = false)
        waitFor { search.active }
        search.re_main.scrollToPosition(19)
        waitFor { toast() == "Server Error" }
        // Scrolling back and then to the end again retries the load.
        search.re_main.scrollToPosition(0)
        waitFor { search.re_main.findViewHolderForAdapterPosition(0) != null }
        search.re_main.scrollToPosition(19)
        // The 20 users plus 9 and 11 from the retried page, with own id 5 dropped, give 22.
        waitFor { search.array_search.size == 22 }
        // Both later requests ask for page 2, so a failed page does not advance the page counter.
        assertEquals(listOf("2", "2"), requests.filter { it.first == "/user/get_search" }.drop(1).map { it.second["page"] })
    }
}
