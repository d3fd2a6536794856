/*
 * Drives another user's profile screen through its like, info and chat calls, signed in as user
 * "5" by the Before hook. The screen asks for its like state and the profile info as soon as it is
 * set up, so each test queues server bodies with reply before opening it. Assertions then wait on
 * the form sent for a path, or on activity fields such as like and active, before checking views.
 * The order reply, open, wait, assert therefore matters.
 */
package com.evnoria.friend

import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.evnoria.friend.activity.Chat
import com.evnoria.friend.activity.ProfileUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ProfileUserTest : AppTest() {

    @Before
    fun signIn() {
        prefs.edit().putString("user_idd", "5").commit()
    }

    /**
     * Puts the viewed user's id in the "id" extra and runs the activity through setup, which
     * starts its network calls.
     */
    fun Open(id: String): ProfileUser {
        val intent = Intent(context, ProfileUser::class.java).putExtra("id", id)
        return Robolectric.buildActivity(ProfileUser::class.java, intent).setup().get()
    }

    /**
     * Gives the drawable resource id the favorite icon was built from, or null when the icon has
     * no drawable; the tests tell liked from unliked this way.
     */
    fun Icon(profile: ProfileUser) = profile.findViewById<ImageView>(R.id.img_favorite).drawable?.let { shadowOf(it).createdFromResId }

    @Test
    fun infoLikesAndChat() {
        reply("/like/get_mylike", """{"status":true}""")
        reply("/user/get_info", """{"status":true,"username":"Nima","profile":"","city":"کرج","age":"30","bio":"hey","data":"5 دقیقه"}""")
        reply("/like/remove_like", """{"status":true,"message":"removed"}""")
        reply("/like/set_like", """{"status":true,"message":"liked"}""")
        reply("/room/set_chat", """{"status":true,"room":"r3","type":"1"}""")
        val profile = Open("9")
        // Like state is asked with the signed-in id as my_id and the viewed id as user_id.
        assertEquals(mapOf("my_id" to "5", "user_id" to "9"), waitForRequest("/like/get_mylike"))
        waitFor { profile.like }
        assertEquals(R.drawable.android_favorite_1, Icon(profile))
        assertEquals("9", waitForRequest("/user/get_info")["id"])
        waitFor { profile.findViewById<TextView>(R.id.txt_name).text.toString() == "Nima" }
        // The last-seen text is data1, a space, the server's data value, a space, then pish.
        assertEquals(profile.getString(R.string.data1) + " 5 دقیقه " + profile.getString(R.string.pish),
            profile.findViewById<TextView>(R.id.txt_data).text.toString())
        assertEquals("Nima\nکرج\n" + profile.getString(R.string.age) + " 30\nhey", profile.findViewById<TextView>(R.id.txt_info).text.toString())

        // A click while liked sends remove_like; the icon loses its drawable only after the
        // server's message is toasted.
        profile.findViewById<ImageView>(R.id.img_favorite).performClick()
        assertEquals(mapOf("my_id" to "5", "user_id" to "9"), waitForRequest("/like/remove_like"))
        waitFor { toast() == "removed" }
        assertNull(Icon(profile))
        profile.findViewById<ImageView>(R.id.img_favorite).performClick()
        waitForRequest("/like/set_like")
        waitFor { toast() == "liked" }
        assertEquals(R.drawable.android_favorite_1, Icon(profile))

        profile.findViewById<TextView>(R.id.txt_send).performClick()
        waitForRequest("/room/set_chat")
        waitFor { profile.active }
        // The Chat intent carries the viewed id plus the room and type taken from the set_chat
        // reply.
        val chat = shadowOf(profile).nextStartedActivity
        assertEquals(Chat::class.java.name, chat.component!!.className)
        assertEquals(listOf("9", "r3", "1"), listOf(chat.getStringExtra("id"), chat.getStringExtra("room"), chat.getStringExtra("type")))
    }

    @Test
    fun onlineUsersAndBotsShowThePlainLabelAndOwnProfileCannotBeLiked() {
        reply("/like/get_mylike", """{"status":false}""")
        reply("/user/get_info", """{"status":true,"username":"Bot","data":"3 روز"}""")
        val bot = Open("11")
        waitFor { bot.findViewById<TextView>(R.id.txt_name).text.toString() == "Bot" }
        // For id 11 the label is the plain data string, not the composed last-seen text.
        assertEquals(bot.getString(R.string.data), bot.findViewById<TextView>(R.id.txt_data).text.toString())

        reply("/user/get_info", """{"status":true,"username":"Me","data":"۰ ثانیه"}""")
        val own = Open("5")
        waitFor { own.findViewById<TextView>(R.id.txt_name).text.toString() == "Me" }
        assertEquals(own.getString(R.string.data), own.findViewById<TextView>(R.id.txt_data).text.toString())
        // On the own profile both buttons are tapped, yet neither a like nor a chat request goes
        // out.
        own.findViewById<ImageView>(R.id.img_favorite).performClick()
        own.findViewById<TextView>(R.id.txt_send).performClick()
        assertNull(sent("/like/set_like"))
        assertNull(sent("/room/set_chat"))
    }

    @Test
    fun leavingBeforeTheInfoArrivesLoadsNothingIntoTheClosedScreen() {
        reply("/like/get_mylike", """{"status":false}""")
        // The info reply is held back 300 ms so it can arrive after the screen is gone.
        reply("/user/get_info", """{"status":true,"username":"Nima","profile":"p.png","data":"1"}""", 300)
        fun Start() = Robolectric.buildActivity(ProfileUser::class.java, Intent(context, ProfileUser::class.java).putExtra("id", "9")).setup()
        // Destroyed before the looper runs, so the info request is never sent.
        Start().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(sent("/user/get_info"))

        val left = Start()
        waitForRequest("/user/get_info")
        // This time the request is out. The sleep lets the delayed reply come back and idling
        // delivers it; the test passes only if handling it on the destroyed screen throws nothing.
        left.pause().stop().destroy()
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
