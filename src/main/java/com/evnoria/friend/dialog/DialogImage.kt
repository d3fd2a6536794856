/*
 * Shows an image from a URL, loaded by Glide, in an untitled dialog with a transparent background
 * that spans the full screen width. The re_up container starts invisible and is revealed through
 * Prefs.ShowMenu in "zoom" mode. The close icon and the back key both leave through
 * Prefs.HideMenu, which is given the dialog to close. Dialog size is set before show.
 */
package com.evnoria.friend.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evnoria.friend.R
import com.evnoria.friend.model.Prefs

class DialogImage {

    fun ImageDialog(prefs: Prefs, activity: Activity, url: String) {

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val re_up: RelativeLayout = dialog.findViewById(R.id.re_up)
        re_up.visibility = View.INVISIBLE

        val img_pic: ImageView = dialog.findViewById(R.id.img_pic)

        val img_close: ImageView = dialog.findViewById(R.id.img_close)
        img_close.setOnClickListener {
            prefs.HideMenu(re_up, dialog, "zoom")
        }

        Glide.with(activity).load(url).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(img_pic)


        // Returning true consumes every key, so only the back key's up event acts and all other
        // keys do nothing.
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                prefs.HideMenu(re_up, dialog as Dialog, "zoom")
            }
            true
        }

        prefs.ShowMenu(re_up, "zoom")

        var window: Window? = dialog.window
        // The width is the full display width in pixels, and the height wraps the image.
        val width = activity.resources.displayMetrics.widthPixels

        window?.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT)

        dialog.show()

    }
}
