/*
 * Notify collects notification settings through chained setters, each returning the same instance,
 * and show() turns them into one posted notification. Instances come only from build(), since the
 * constructor is private. show() reads the channel strings, registers the channel on Android 8 and
 * later, and fills a NotificationCompat builder. It then attaches any images fetched synchronously
 * through Glide and a tap intent, and posts the result under the chosen id.
 */
package com.evnoria.friend

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evnoria.friend.exceptions.NotifyDefaultChannelInfoNotFoundException

/**
 * Builds and shows one notification on the app's default channel, whose id, name and
 * description are the notify_channel_* strings.
 */
class Notify private constructor(private val context: Context) {

    /**
     * channel is the channel importance, used on Android 8 and later; priority is used on older
     * versions, which have no channels.
     */
    enum class NotifyImportance(val channel: Int, val priority: Int) {
        HIGH(NotificationManager.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH)
    }

    /**
     * id keys both manager.notify and the PendingIntent request code, so showing again with the
     * same id replaces the earlier notification and its tap intent.
     */
    private var id = 0
    private var title = ""
    private var content = ""
    private var smallIcon = 0
    /**
     * Holds a color resource id rather than a color value, because show() resolves it with
     * ContextCompat.getColor.
     */
    private var color = 0
    /**
     * An empty string means no image: LoadBitmap returns null for it and the builder gets no large
     * icon or big picture.
     */
    private var largeIcon = ""
    private var circular = false
    private var picture = ""
    private var action: Intent? = null
    private var autoCancel = true
    private var silent = false
    private var importance = NotifyImportance.HIGH

    fun setId(id: Int) = apply { this.id = id }
    fun setTitle(title: String) = apply { this.title = title }
    fun setContent(content: String) = apply { this.content = content }
    fun setSmallIcon(icon: Int) = apply { smallIcon = icon }
    fun setColor(color: Int) = apply { this.color = color }
    fun setLargeIcon(url: String) = apply { largeIcon = url }
    fun largeCircularIcon() = apply { circular = true }
    fun setPicture(url: String) = apply { picture = url }
    fun setAction(intent: Intent) = apply { action = intent }
    fun setAutoCancel(autoCancel: Boolean) = apply { this.autoCancel = autoCancel }
    fun setSilent(silent: Boolean) = apply { this.silent = silent }
    fun setImportance(importance: NotifyImportance) = apply { this.importance = importance }

    fun show() {
        val channelId = context.getString(R.string.notify_channel_id)
        val channelName = context.getString(R.string.notify_channel_name)
        val channelDescription = context.getString(R.string.notify_channel_description)
        // If any of the three channel strings is empty, show() throws before the channel is
        // created or anything is posted.
        if (channelId.isEmpty() || channelName.isEmpty() || channelDescription.isEmpty()) {
            throw NotifyDefaultChannelInfoNotFoundException()
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with the same values does nothing, so running
        // this on every show() is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, importance.channel)
            channel.description = channelDescription
            manager.createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(smallIcon)
            .setColor(ContextCompat.getColor(context, color))
            .setAutoCancel(autoCancel)
            .setSilent(silent)
            .setPriority(importance.priority)
        LoadBitmap(largeIcon, circular)?.let { builder.setLargeIcon(it) }
        LoadBitmap(picture, false)?.let {
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it))
        }
        action?.let {
            // NEW_TASK lets the activity start from a non-activity context; CLEAR_TOP closes
            // activities above an existing copy of the target in its task.
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // FLAG_IMMUTABLE is required on newer Android versions, and FLAG_UPDATE_CURRENT
            // replaces the extras of an earlier pending intent that has the same request code id.
            builder.setContentIntent(
                PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }
        manager.notify(id, builder.build())
    }

    /**
     * Fetches an image for the notification; none when the address is empty or cannot be read.
     * Glide waits for it only off the main thread, where Firebase delivers messages.
     */
    private fun LoadBitmap(url: String, circle: Boolean): Bitmap? {
        if (url.isEmpty()) return null
        return try {
            var request = Glide.with(context).asBitmap().load(url)
            if (circle) request = request.apply(RequestOptions.circleCropTransform())
            // submit().get() blocks until the bitmap is ready; any failure goes to the catch, and
            // the notification is shown without that image.
            request.submit().get()
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        fun build(context: Context) = Notify(context)
    }
}
