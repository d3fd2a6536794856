/*
 * Turns incoming Firebase Cloud Messaging data payloads into local notifications built with
 * Notify, and hands each refreshed registration token to Main.SetDeviceId. The payload's message,
 * title and profile values become the notification text and large circular icon, and tapping the
 * notification opens Main. Whether it plays sound is read from the "push_sound" flag in the same
 * "Prefs" shared preferences file that Prefs writes. Any exception while handling a message is
 * printed and swallowed, so a bad payload shows nothing instead of crashing the service.
 */
package com.evnoria.friend.model

import android.content.Context
import android.content.Intent
import com.evnoria.friend.App
import com.evnoria.friend.Notify
import com.evnoria.friend.R
import com.evnoria.friend.activity.Main
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            // Messages with an empty data map, such as notification-only pushes, produce no
            // notification here.
            if (remoteMessage.data.isNotEmpty()) {
                // A missing key gives null, and null.toString() yields the text "null", which
                // would then be shown as is.
                val message = remoteMessage.data["message"].toString()
                val title = remoteMessage.data["title"].toString()
                val profile = remoteMessage.data["profile"].toString()
                SendNotification(message , title ,  profile)

            }
        } catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun onNewToken(token: String) {
        Main.SetDeviceId(token)
    }

    private fun SendNotification(
        message : String,
        title: String,
        profile: String,
    ) {
        val shared =App.context.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
        // Sound is on unless the user stored false, because the default for a missing key is true.
        val silent = !shared.getBoolean("push_sound",true)

        val intent = Intent(this , Main::class.java)

        // The id comes from getRandomIndex(1, 100), so it falls in 1..100.
        Notify.build(applicationContext)
            .setId(getRandomIndex(1 ,100))
            .setTitle(title)
            .setContent(message)
            .setSmallIcon(R.drawable.logo)
            .setColor(R.color.purple_200)
            .setLargeIcon(profile)
            .largeCircularIcon()
            .setPicture("")
            .setAction(intent)
            .setAutoCancel(true)
            .setSilent(silent)
            .setImportance(Notify.NotifyImportance.HIGH)
            .show()

    }

    /**
     * Returns nextInt(max) + min, so the range is min..max+min-1; for (1, 100), nextInt gives
     * 0..99, and adding 1 gives 1..100.
     */
    private fun getRandomIndex(min: Int, max: Int): Int {
        val rand = Random()
        return rand.nextInt(max) + min
    }
}
