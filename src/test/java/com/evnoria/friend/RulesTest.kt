/*
 * Checks two helpers without a screen: how the chat list adapter labels a file name, and how Prefs
 * counters key their stored values.
 */
package com.evnoria.friend

import com.evnoria.friend.activity.Main
import com.evnoria.friend.adapter.UserChatAdapter
import com.evnoria.friend.model.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class RulesTest : AppTest() {

    @Test
    fun chatListNamesAMessageByItsFileKind() {
        val adapter = UserChatAdapter(null, ArrayList())
        // A name holding ".png" is labelled image even though it ends in ".mp4".
        assertEquals("image", adapter.GetType("a.png.mp4"))
        // Matching is case-sensitive, so ".PNG" gets an empty label, as does a name with no
        // extension.
        assertEquals("", adapter.GetType("photo.PNG"))
        assertEquals("audio", adapter.GetType("v.3gpp"))
        assertEquals("video", adapter.GetType("clip.mkv"))
        assertEquals("application", adapter.GetType("see notes.txt"))
        assertEquals("", adapter.GetType("hello"))
    }

    @Test
    fun prefsCountersCountUnderTheirKeys() {
        val prefs = Prefs()
        prefs.Main(Robolectric.buildActivity(Main::class.java).get())
        prefs.SetFree("a", "12")
        prefs.SetFree("a", "12")
        assertEquals(2, this.prefs.getInt("free_a12", 0))
        // Keys are plain concatenations, so "a1"+"2" and "a"+"12" both read free_a12, which holds
        // 2 after the two SetFree calls.
        assertEquals(0, prefs.GetFree("a1", "2") - 2)
        prefs.SetFake("11")
        assertEquals(1, prefs.GetFake("11"))
        // With no stored id, GetUserId gives "0".
        assertEquals("0", prefs.GetUserId())
        assertEquals("۱۲۰", prefs.convertToPersianDigits("120"))
    }
}
