/*
 * Plays the video at url inside a full-width dialog. progress_video stays visible until the
 * VideoView reports it is prepared, and playback then starts with a MediaController attached.
 * Closing goes through prefs.HideMenu with the "zoom" string, from either the close icon or the
 * back key. Unlike in the other dialogs, re_up has no click listener of its own.
 */
package com.evnoria.friend.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.VideoView
import com.evnoria.friend.R
import com.evnoria.friend.model.Prefs

class DialogVideo {
    fun VideoDialog(prefs: Prefs, activity: Activity, url: String) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_video)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val re_up = dialog.findViewById<RelativeLayout>(R.id.re_up)
        re_up.setVisibility(View.INVISIBLE)
        val video_ads = dialog.findViewById<VideoView>(R.id.video_ads)
        val progress_video = dialog.findViewById<ProgressBar>(R.id.progress_video)
        val img_close = dialog.findViewById<ImageView>(R.id.img_close)
        img_close.setOnClickListener {
            prefs.HideMenu(re_up, dialog, "zoom")
        }
        try {
            progress_video.setVisibility(View.VISIBLE)
            // This sets the pixel format of the host activity's window, not the dialog's, and
            // nothing here sets it back after the dialog closes.
            activity.getWindow().setFormat(PixelFormat.TRANSLUCENT)
            val mediaController = MediaController(activity)
            mediaController.setAnchorView(video_ads)
            val uri = Uri.parse(url)
            video_ads.setMediaController(mediaController)
            video_ads.setVideoURI(uri)
            video_ads.requestFocus()
            // Playback starts only once the video is prepared; until then the progress bar stays
            // visible.
            video_ads.setOnPreparedListener {
                progress_video.setVisibility(View.GONE)
                video_ads.start()
            }
        } catch (e: Exception) {
            progress_video.setVisibility(View.GONE)
        }
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                prefs.HideMenu(re_up, dialog as Dialog, "zoom")
            }
            // Only back is consumed; other keys fall through to default handling. Back closes only
            // via HideMenu on key-up.
            keyCode == KeyEvent.KEYCODE_BACK
        }
        prefs.ShowMenu(re_up, "zoom")
        val w = activity.resources.displayMetrics.widthPixels
        dialog.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
