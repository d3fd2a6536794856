/*
 * Shows a full-width upgrade prompt whose body text is the caller's message, as DialogSearch does
 * for its subscriber-only entries. txt_vip dismisses the prompt and opens the Shop activity. The
 * panel, the close icon and back on key-up all go through prefs.HideMenu with the "zoom" string.
 */
package com.evnoria.friend.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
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
import com.evnoria.friend.activity.Shop
import com.evnoria.friend.model.Prefs

class DialogVip {
    fun VipDialog(prefs: Prefs, activity: Activity, message: String) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_vip)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val re_up = dialog.findViewById<RelativeLayout>(R.id.re_up)
        re_up.setOnClickListener {
            prefs.HideMenu(re_up, dialog, "zoom")
        }
        re_up.setVisibility(View.INVISIBLE)
        val img_close = dialog.findViewById<ImageView>(R.id.img_close)
        img_close.setOnClickListener {
            prefs.HideMenu(re_up, dialog, "zoom")
        }
        val txt_dic = dialog.findViewById<TextView>(R.id.txt_dic)
        // Callers pass text that is already resolved, such as
        // activity.getString(R.string.vip_all), so it is shown as is.
        txt_dic.setText(message)
        val txt_vip = dialog.findViewById<TextView>(R.id.txt_vip)
        txt_vip.setOnClickListener {
            // The prompt is dismissed directly, skipping the HideMenu path, before Shop is opened.
            dialog.dismiss()
            val intent = Intent(activity, Shop::class.java)
            activity.startActivity(intent)
        }
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                prefs.HideMenu(re_up, dialog as Dialog, "zoom")
            }
            // Consumes every key, so the dialog's default back cancel never runs.
            true
        }
        prefs.ShowMenu(re_up, "zoom")
        val w = activity.resources.displayMetrics.widthPixels
        dialog.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
