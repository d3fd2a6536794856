/*
 * Drives Main, the chat list screen, as user 5 with token tok, with both lists answered by
 * AppTest's page-aware replies. Start writes the preferences Main reads, registers the chat, VIP
 * and subscription replies, and keeps the controller so tests can pause and resume. Socket events
 * are fed by calling Main's handlers directly, and bot greetings go through SetChatFake. The tests
 * check the requests each action sends, how rows show their data, and what Main stores in
 * preferences.
 */
package com.evnoria.friend

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evnoria.friend.activity.Chat
import com.evnoria.friend.activity.Main
import com.evnoria.friend.activity.Profile
import com.evnoria.friend.activity.ProfileUser
import com.evnoria.friend.activity.Shop
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class MainTest : AppTest() {
    /**
     * Row r1 is a VIP peer whose last message is an image, with 3 unread; row r2 is a plain peer
     * with a text message and none unread. Here id is the room and user_id the peer.
     */
    val chats = """{"status":true,"product":[
        {"id":"r1","user_id":"9","username":"Nima","profile":"","message":"a.png","data":"2026/12/15","type":"1","room":"r1","online":0,"vip":1,"unseen":3},
        {"id":"r2","user_id":"12","username":"Maryam","profile":"","message":"salam","data":"2026/12/14","type":"2","room":"r2","online":0,"vip":0,"unseen":0}]}"""
    /**
     * Peer 9 is online and peer 12 offline, the same two users as in chats.
     */
    val vips = """{"status":true,"product":[{"id":"9","username":"Nima","profile":"","online":1},{"id":"12","username":"Maryam","profile":"","online":0}]}"""
    lateinit var controller: ActivityController<Main>

    /**
     * A false firstRun presets profile_show and rules, the flags that a first run sets after
     * opening Profile and the rules dialog.
     */
    fun Start(subscription: Boolean = false, firstRun: Boolean = false): Main {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().putString("user_idd", "5").putString("token", "tok").putBoolean("subscription", subscription)
            .putBoolean("profile_show", !firstRun).putBoolean("rules", !firstRun).commit()
        replyFirstPage("/room/get_user_chat", chats)
        replyFirstPage("/room/get_vip", vips)
        // A subscriber gets a non-empty subscription text and anyone else an empty one.
        reply("/user/get_subscription", """{"status":true,"subscription":"${if (subscription) "45 روز" else ""}"}""")
        controller = Robolectric.buildActivity(Main::class.java).setup()
        return controller.get()
    }

    fun Row(list: RecyclerView, position: Int): View {
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun chatListIsBoundAndARowOpensChat() {
        val main = Start()
        assertEquals("5", waitForRequest("/room/get_user_chat")["my_id"])
        val row = Row(main.re_main, 0)
        assertEquals("Nima", row.findViewById<TextView>(R.id.txt_name).text.toString())
        // The message a.png shows as the pic label, not as its name.
        assertEquals(main.getString(R.string.pic), row.findViewById<TextView>(R.id.txt_type_end).text.toString())
        assertEquals("2026/12/15", row.findViewById<TextView>(R.id.txt_data).text.toString())
        assertEquals("3", row.findViewById<TextView>(R.id.txt_unseen).text.toString())
        // vip 1 shows the check and vip 0 hides it; offline shows repeat_grid21, and online, as
        // checked later, shows repeat_grid20.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.img_check).visibility)
        assertEquals(R.drawable.repeat_grid21, shadowOf(row.findViewById<ImageView>(R.id.img_online).drawable).createdFromResId)
        val other = Row(main.re_main, 1)
        assertEquals("salam", other.findViewById<TextView>(R.id.txt_type_end).text.toString())
        // With no unread messages the counter is hidden but keeps its space.
        assertEquals(View.INVISIBLE, other.findViewById<View>(R.id.txt_unseen).visibility)
        assertEquals(View.GONE, other.findViewById<View>(R.id.img_check).visibility)

        row.findViewById<View>(R.id.li_user_chat).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Chat::class.java.name, intent.component!!.className)
        // Chat gets the peer's user_id, not the row id, together with the room and type.
        assertEquals(listOf("9", "r1", "1"), listOf(intent.getStringExtra("id"), intent.getStringExtra("room"), intent.getStringExtra("type")))

        // Refreshed once the VIP strip, asked 300 ms after start, is set.
        waitFor { main.active_vip }
        // Set first, so the wait below proves that Main ends the refresh itself.
        main.swipeRefreshLayout.isRefreshing = true
        requests.clear()
        // SwipeRefreshLayout has no public call that fires its listener, so the private field is
        // read to run Main's onRefresh as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(main.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitForRequest("/room/get_user_chat")
        waitFor { !main.swipeRefreshLayout.isRefreshing }
    }

    /** Presses as a finger does, past the long-press timeout, then lifts. */
    fun LongPress(view: View) {
        // The same down time on both events makes them one gesture; idling for twice the
        // long-press timeout lets the long-press callback run before the finger lifts.
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L))
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun menuEntriesSendTheirRequests() {
        listOf("/room/update_push_chat", "/block/set_block", "/report/report", "/delete_history", "/delete_chat")
            .forEach { reply(it, """{"status":true,"message":"ok"}""") }
        val main = Start()
        // Long-presses row 0, taps an entry in the menu dialog, and waits for the dialog to close
        // before the next step.
        fun Menu(entry: Int) {
            LongPress(Row(main.re_main, 0).findViewById(R.id.li_user_chat))
            ShadowDialog.getLatestDialog().findViewById<View>(entry).performClick()
            waitFor { !ShadowDialog.getLatestDialog().isShowing }
        }
        // See profile opens ProfileUser for peer 9.
        Menu(R.id.li_see_profile)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ProfileUser::class.java.name, intent.component!!.className)
        assertEquals("9", intent.getStringExtra("id"))
        Menu(R.id.li_bell_slash)
        assertEquals(mapOf("my_id" to "5", "user_id" to "9"), waitForRequest("/room/update_push_chat"))
        Menu(R.id.li_user_slash)
        assertEquals(mapOf("my_id" to "5", "user_id" to "9"), waitForRequest("/block/set_block"))
        // Of these entries, only report also sends the room.
        Menu(R.id.li_location)
        assertEquals(mapOf("my_id" to "5", "user_id" to "9", "room" to "r1"), waitForRequest("/report/report"))
        // Clearing history keeps the row but empties its message and unread count; deleting the
        // chat then drops the row, leaving peer 12.
        Menu(R.id.li_trash_clock)
        assertEquals(mapOf("room" to "r1", "type" to "1"), waitForRequest("/delete_history"))
        waitFor { main.array_chat[0].message == "" && main.array_chat[0].unseen == 0 }
        Menu(R.id.li_trash_check)
        assertEquals(mapOf("room" to "r1", "type" to "1"), waitForRequest("/delete_chat"))
        waitFor { main.array_chat.size == 1 }
        assertEquals("12", main.array_chat[0].user_id)
        // No long press opened Chat as well.
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun vipStripOffersVipToNonSubscribers() {
        val main = Start()
        assertEquals("1", waitForRequest("/room/get_vip")["page"])
        assertEquals("Nima", Row(main.re_online, 0).findViewById<TextView>(R.id.txt_name).text.toString())
        // The add-VIP offer is hidden on row 0 and shown on row 1; tapping it opens a dialog whose
        // VIP button leads to Shop.
        assertEquals(View.GONE, Row(main.re_online, 0).findViewById<View>(R.id.txt_add_vip).visibility)
        val last = Row(main.re_online, 1).findViewById<TextView>(R.id.txt_add_vip)
        assertEquals(View.VISIBLE, last.visibility)
        last.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.vip_list), dialog.findViewById<TextView>(R.id.txt_dic).text.toString())
        dialog.findViewById<View>(R.id.txt_vip).performClick()
        assertEquals(Shop::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun subscribersSeeNoBotsAndNoVipOffer() {
        val main = Start(subscription = true)
        waitFor { main.active_vip }
        // For a subscriber, only peer 9 stays in the strip, and without the VIP flag.
        assertEquals(listOf("9"), main.array_vip.map { it.id })
        assertFalse(main.array_vip[0].vip)
    }

    @Test
    fun socketEventsChangeTheRows() {
        val main = Start()
        // Both lists have to be loaded so that the handlers find peer 9's rows.
        waitFor { main.active_chat && main.active_vip }
        main.handlerConnectUser.call(JSONObject("""{"id":"9"}"""))
        // A connect event for 9 sets online in its chat row, and a disconnect clears it in both
        // lists.
        waitFor { main.array_chat[0].online == 1 }
        assertEquals(R.drawable.repeat_grid20, shadowOf(Row(main.re_main, 0).findViewById<ImageView>(R.id.img_online).drawable).createdFromResId)
        main.handlerDisconnectUser.call(JSONObject("""{"id":"9"}"""))
        waitFor { main.array_chat[0].online == 0 && main.array_vip[0].online == 0 }
        // A new message brings its row to the top.
        main.handlerChat.call(JSONObject("""{"my_id":"12","data":"2026/12/16","message":"new one"}"""))
        // Peer 12 moves from row 1 to the top, its unseen going from 0 to 1; the bot handler then
        // does the same for 9, whose 3 unread become 4.
        waitFor { main.array_chat[0].user_id == "12" && main.array_chat[0].unseen == 1 }
        assertEquals("new one", Row(main.re_main, 0).findViewById<TextView>(R.id.txt_type_end).text.toString())
        main.handlerChatFake.call(JSONObject("""{"my_id":"9","data":"2026/12/16","message":"hello"}"""))
        waitFor { main.array_chat[0].user_id == "9" && main.array_chat[0].unseen == 4 && main.array_chat[0].message == "hello" }
        // handlerConnect takes no arguments; the empty wait only runs the main looper so that
        // whatever it posts runs inside the test.
        main.handlerConnect.call()
        waitFor { true }
    }

    @Test
    fun subscriptionStateIsStored() {
        Start(subscription = true)
        // Main sends the stored token to ask for the subscription.
        assertEquals("tok", waitForRequest("/user/get_subscription")["token"])
        // A non-empty subscription text sets App.sub180 and the stored boolean.
        waitFor { App.sub180 }
        assertTrue(prefs.getBoolean("subscription", false))
        reply("/user/get_subscription", """{"status":true,"subscription":""}""")
        // Resuming asks again, and an empty text clears both.
        controller.pause().resume()
        waitFor { !prefs.getBoolean("subscription", true) }
        assertFalse(App.sub180)
    }

    @Test
    fun botGreetingsRecordTheirProgress() {
        reply("/room/set_chat_fake", """{"status":true}""")
        val main = Start()
        // Greeting 1 from bot 12 posts my_id 12, user_id 5 and count 1, then records fake_2_1 and
        // starts timer_fake2_2.
        main.SetChatFake(12, 1)
        assertEquals(mapOf("my_id" to "12", "user_id" to "5", "count" to "1"), waitForRequest("/room/set_chat_fake"))
        waitFor { prefs.getBoolean("fake_2_1", false) }
        assertTrue(main.timer_fake2_2 != null)
        main.SetChatFake(12, 2)
        // The second greeting from 12 records fake_2_2 and marks bot 12 online.
        waitFor { prefs.getBoolean("fake_2_2", false) && prefs.getBoolean("online_fake_12", false) }
        prefs.edit().putBoolean("fake_1_2", true).commit()
        // Greeting 3 from bot 11 clears fake_1_2, the flag that an answer in Chat sets, and marks
        // 11 online.
        main.SetChatFake(11, 3)
        waitFor { !prefs.getBoolean("fake_1_2", true) && prefs.getBoolean("online_fake_11", false) }
        main.SetChatFake(11, 1)
        waitFor { prefs.getBoolean("fake_1_1", false) }
        // Cancels the timer started by the first greeting, which would otherwise still be pending
        // when the test ends.
        main.timer_fake2_2?.cancel()
    }

    @Test
    fun firstRunOpensProfileAndRulesOnceAndBackAsksForARating() {
        val main = Start(firstRun = true)
        // A first run opens Profile and the rules dialog, and marks both as shown.
        assertEquals(Profile::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(prefs.getBoolean("profile_show", false))
        assertTrue(prefs.getBoolean("rules", false))
        val rules = ShadowDialog.getLatestDialog()
        assertTrue(rules.isShowing)
        controller.pause().resume()
        // Resuming shows no second rules dialog.
        assertTrue(ShadowDialog.getLatestDialog() === rules)

        // Back asks for a rating first; rating stores rate and opens the store page with
        // ACTION_EDIT, and a second back finishes.
        main.onBackPressed()
        val rate = ShadowDialog.getLatestDialog()
        rate.findViewById<View>(R.id.txt_rate).performClick()
        assertTrue(prefs.getBoolean("rate", false))
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_EDIT, store.action)
        assertEquals("bazaar://details?id=com.evnoria.friend", store.dataString)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun closingTheRatingFinishes() {
        val main = Start()
        main.onBackPressed()
        // Closing the rating dialog finishes Main without storing rate.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txt_close).performClick()
        assertTrue(main.isFinishing)
        assertFalse(prefs.getBoolean("rate", false))
    }

    @Test
    fun failedAndRefusedCallsShowToasts() {
        val main = Start()
        waitFor { main.active_chat }
        // An HTTP 500 reaches Main's failure toast as Server Error.
        replies["/room/get_user_chat"] = { okhttp3.mockwebserver.MockResponse().setResponseCode(500) }
        main.RestartChat()
        waitFor { toast() == "Server Error" }
        // With the server gone the connection fails, which shows the internet message instead.
        server.shutdown()
        main.Report("9", "r1")
        waitFor { toast() == main.getString(R.string.internet) }
    }
}
