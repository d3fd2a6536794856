/*
 * Shows a full-width rate prompt over the activity, with its panel re_up revealed and hidden
 * through prefs.ShowMenu and prefs.HideMenu using the "zoom" string. Rating calls
 * prefs.SetRate(true) and then opens a store page chosen by App.Companion.getBazaar(). txt_close
 * dismisses the dialog and also finishes the activity.
 */
package com.evnoria.friend.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.evnoria.friend.App
import com.evnoria.friend.R
import com.evnoria.friend.model.Prefs

class DialogRate {
    fun RateDialog(prefs: Prefs, activity: Activity) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_rate)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val re_up = dialog.findViewById<RelativeLayout>(R.id.re_up)
        // Tapping the panel, tapping the close icon and pressing back all take the same
        // prefs.HideMenu path; none of them calls dismiss here, so any closing is left to
        // HideMenu.
        re_up.setOnClickListener {
            prefs.HideMenu(re_up, dialog, "zoom")
        }
        re_up.setVisibility(View.INVISIBLE)
        val img_close = dialog.findViewById<ImageView>(R.id.img_close)
        img_close.setOnClickListener {
            prefs.HideMenu(re_up, dialog, "zoom")
        }
        val txt_close = dialog.findViewById<TextView>(R.id.txt_close)
        txt_close.setOnClickListener {
            // This is the only exit here that also finishes the host activity, so the calling
            // screen goes away too.
            dialog.dismiss()
            activity.finish()
        }
        val txt_rate = dialog.findViewById<TextView>(R.id.txt_rate)
        txt_rate.setOnClickListener {
            prefs.HideMenu(re_up, dialog, "zoom")
            // The flag is saved before the store is opened, so it stays true whatever happens in
            // the store afterwards.
            prefs.SetRate(true)
            if (App.Companion.getBazaar()) {
                val intent = Intent(Intent.ACTION_EDIT)
                intent.data = Uri.parse("bazaar://details?id=" + App.Companion.getPackageName())
                intent.setPackage("com.farsitel.bazaar")
                activity.startActivity(intent)
            } else {
                val url = "myket://comment?id=" + App.Companion.getPackageName()
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(url)
                activity.startActivity(intent)
            }
        }
        // Returning true consumes every key event, so the dialog's own back-key cancel never runs
        // despite setCancelable(true). Back acts only through HideMenu on ACTION_UP.
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                prefs.HideMenu(re_up, dialog as Dialog, "zoom")
            }
            true
        }
        prefs.ShowMenu(re_up, "zoom")
        val w = activity.resources.displayMetrics.widthPixels
        dialog.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
