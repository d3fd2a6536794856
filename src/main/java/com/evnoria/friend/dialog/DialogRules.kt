/*
 * Shows a full-width rules dialog over the activity, with its panel re_up revealed through
 * prefs.ShowMenu and hidden through prefs.HideMenu using the "zoom" string. Its panel, icon, text
 * and back-key routes all go through HideMenu.
 */
package com.evnoria.friend.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.evnoria.friend.R
import com.evnoria.friend.model.Prefs

class DialogRules {
    fun RulesDialog(prefs: Prefs, activity: Activity) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_rules)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val re_up = dialog.findViewById<RelativeLayout>(R.id.re_up)
        re_up.setOnClickListener {
            prefs.HideMenu(re_up, dialog, "zoom")
        }
        // re_up starts invisible and is only handed to prefs.ShowMenu just before show(), so any
        // reveal is up to that call.
        re_up.setVisibility(View.INVISIBLE)
        val img_close = dialog.findViewById<ImageView>(R.id.img_close)
        img_close.setOnClickListener {
            prefs.HideMenu(re_up, dialog, "zoom")
        }
        val txt_close = dialog.findViewById<TextView>(R.id.txt_close)
        txt_close.setOnClickListener { prefs.HideMenu(re_up, dialog, "zoom") }
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                prefs.HideMenu(re_up, dialog as Dialog, "zoom")
            }
            // Returning true consumes all keys, including back key-down, so Dialog's default
            // cancel on back never fires; back acts only on ACTION_UP.
            true
        }
        prefs.ShowMenu(re_up, "zoom")
        // Width is the display width in pixels, so a 1080-pixel-wide screen gives a 1080-pixel
        // window; height wraps the content.
        val w = activity.resources.displayMetrics.widthPixels
        dialog.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
