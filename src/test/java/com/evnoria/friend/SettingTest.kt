/*
 * Exercises the settings screen, which on start asks for the subscription text and the like and
 * block counts. Its switches and rows write prefs, call the server or start other screens. Open
 * seeds the signed-in user and queues the three startup replies before building the screen. Each
 * test therefore begins with counts 4 and 2 and a subscription text that is empty unless the user
 * is subscribed. The like and block lists are loaded from page 1 into the same re_main and
 * array_item.
 */
package com.evnoria.friend

import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.evnoria.friend.activity.Profile
import com.evnoria.friend.activity.ProfileUser
import com.evnoria.friend.activity.Setting
import com.evnoria.friend.activity.Shop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingTest : AppTest() {

    fun Open(subscription: Boolean): Setting {
        prefs.edit().putString("user_idd", "5").putString("token", "tok").putString("username", "Sara")
            .putBoolean("subscription", subscription).commit()
        // Subscribed users get a remaining-time text, and others get an empty one.
        reply("/user/get_subscription", """{"status":true,"subscription":"${if (subscription) "20 روز" else ""}"}""")
        reply("/like/get_count_like", """{"status":true,"user_count":4}""")
        reply("/block/get_count_block", """{"status":true,"user_count":2}""")
        return Robolectric.buildActivity(Setting::class.java).setup().get()
    }

    fun Text(setting: Setting, id: Int) = setting.findViewById<TextView>(id).text.toString()

    @Test
    fun countsSubscriptionSwitchesAndLinks() {
        val setting = Open(subscription = true)
        waitFor { Text(setting, R.id.txt_heart) == "4" && Text(setting, R.id.txt_black_list) == "2" }
        assertEquals(setting.getString(R.string.subscription) + " 20 روز", Text(setting, R.id.txt_sub))
        // The returned subscription text leaves App.sub180 false.
        assertFalse(App.sub180)
        assertEquals("Sara", Text(setting, R.id.txt_name))

        // Cleared so the wait below matches the switch's request, not the one sent at start.
        requests.clear()
        setting.findViewById<Switch>(R.id.sw_invoice).isChecked = false
        // Turning invoices off resends get_subscription with push "0" and stores push_new false.
        assertEquals(mapOf("token" to "tok", "push" to "0"), waitForRequest("/user/get_subscription"))
        assertFalse(prefs.getBoolean("push_new", true))
        setting.findViewById<Switch>(R.id.sw_volume).isChecked = false
        // push_sound is the flag the messaging service reads when deciding on a silent
        // notification.
        assertFalse(prefs.getBoolean("push_sound", true))

        setting.findViewById<View>(R.id.li_rules).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        setting.findViewById<View>(R.id.li_user_lock).performClick()
        // The privacy row opens a view intent on App.urlPrivate.
        assertEquals(App.urlPrivate, shadowOf(setting).nextStartedActivity.dataString)
        setting.findViewById<View>(R.id.li_envelop).performClick()
        // The mail row starts a chooser. The real intent sits in EXTRA_INTENT, and the part of its
        // data after the scheme is App.email.
        val mail = shadowOf(setting).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(App.email, mail.data!!.schemeSpecificPart)
        setting.findViewById<View>(R.id.li_shop).performClick()
        assertEquals(Shop::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
        setting.findViewById<View>(R.id.li_profile).performClick()
        assertEquals(Profile::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
    }

    @Test
    fun likesNeedASubscription() {
        val setting = Open(subscription = false)
        // Without a subscription the subscription row shows the shoping string.
        waitFor { Text(setting, R.id.txt_sub) == setting.getString(R.string.shoping) }
        setting.findViewById<View>(R.id.li_heart).performClick()
        // Likes need a subscription, so a non-subscriber gets the VIP dialog instead of a list.
        assertEquals(setting.getString(R.string.vip_like), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txt_dic).text.toString())

        replyFirstPage("/like/get_like", """{"status":true,"product":[{"id":"1","user_id":"9","username":"Nima","profile":""}]}""")
        val vip = Open(subscription = true)
        vip.findViewById<View>(R.id.li_heart).performClick()
        // The like list is asked for with page 1 and my_id.
        assertEquals(mapOf("page" to "1", "my_id" to "5"), firstRequest("/like/get_like"))
        waitFor { vip.re_main.findViewHolderForAdapterPosition(0) != null }
        assertEquals(vip.getString(R.string.decx_like), Text(vip, R.id.txt_title))
        vip.re_main.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.li_like).performClick()
        val intent = shadowOf(vip).nextStartedActivity
        assertEquals(ProfileUser::class.java.name, intent.component!!.className)
        // The row opens the liked user's user_id, not the like's own id.
        assertEquals("9", intent.getStringExtra("id"))
    }

    @Test
    fun tappingABlockedUserRemovesTheBlock() {
        replyFirstPage("/block/get_block", """{"status":true,"product":[
            {"id":"1","user_id":"9","username":"Nima","profile":""},{"id":"2","user_id":"8","username":"Ava","profile":""}]}""")
        reply("/block/remove_block", """{"status":true,"message":"unblocked"}""")
        val setting = Open(subscription = false)
        waitFor { Text(setting, R.id.txt_black_list) == "2" }
        setting.findViewById<View>(R.id.li_black_list).performClick()
        waitFor { setting.re_main.findViewHolderForAdapterPosition(1) != null }
        // Cleared so waitForRequest sees only what the tap sends.
        requests.clear()
        setting.re_main.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.li_like).performClick()
        // The second row sends its user_id, 8.
        assertEquals(mapOf("my_id" to "5", "user_id" to "8"), waitForRequest("/block/remove_block"))
        waitFor { setting.array_item.size == 1 }
        // The unblocked row is removed from the list, leaving user 9.
        assertEquals("9", setting.array_item[0].userId)
        assertEquals("unblocked", toast())
        // The block count is fetched again after the removal.
        waitForRequest("/block/get_count_block")
    }
}
