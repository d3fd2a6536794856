/*
 * Feeds the messaging service a new token and data messages, then reads what it posted from the
 * shadow notification manager. Message builds a data bundle with message, title and an empty
 * profile; these become the notification's text and title.
 */
package com.evnoria.friend

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.evnoria.friend.activity.Main
import com.evnoria.friend.model.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    /**
     * Builds a fresh service through create for each call.
     */
    fun Service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    fun Notifications() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    fun Message() = RemoteMessage(Bundle().apply {
        putString("message", "salam")
        putString("title", "Nima")
        putString("profile", "")
    })

    @Test
    fun newTokenReachesTheServerWithTheStoredToken() {
        reply("/user/set_device_id", """{"status":true}""")
        prefs.edit().putString("token", "tok").commit()
        // The service sends the new device token as device_id together with the stored login
        // token.
        Service().onNewToken("device-token")
        assertEquals(mapOf("token" to "tok", "device_id" to "device-token"), waitForRequest("/user/set_device_id"))
    }

    @Test
    fun dataMessageShowsANotificationThatOpensMain() {
        Service().onMessageReceived(Message())
        // single fails unless exactly one notification was posted.
        val notification = Notifications().single()
        assertEquals("Nima", shadowOf(notification).contentTitle)
        assertEquals("salam", shadowOf(notification).contentText)
        // With push_sound unset the notification has no group; turning it off puts it in group
        // "silent".
        assertNull(notification.group)
        // The notification's content intent opens Main.
        assertEquals(Main::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun notificationIsSilentWhenPushSoundIsOff() {
        prefs.edit().putBoolean("push_sound", false).commit()
        Service().onMessageReceived(Message())
        assertEquals("silent", Notifications().single().group)
    }

    @Test
    fun messageWithoutDataShowsNothing() {
        // A message with no data fields posts nothing.
        Service().onMessageReceived(RemoteMessage(Bundle()))
        assertEquals(0, Notifications().size)
    }
}
