/*
 * Shows a full-width search menu whose entries each start the Search activity with a "type" extra
 * and a localized "title" extra, dismissing the menu first. The "all" and "nazdik" entries check
 * prefs.GetSubscription() first; without a subscription they open DialogVip with an explanatory
 * string and leave this menu open. re_order hands off to DialogOrder instead. The panel re_up is
 * revealed and hidden through prefs.ShowMenu and prefs.HideMenu using the "slide" string rather
 * than "zoom".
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.evnoria.friend.R
import com.evnoria.friend.activity.Search
import com.evnoria.friend.model.Prefs

class DialogSearch {
    fun SearchDialog(prefs: Prefs, activity: Activity) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_search)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val li_search = dialog.findViewById<LinearLayout>(R.id.li_search)
        // An empty listener still makes li_search clickable, so taps on it are consumed there
        // instead of passing to views beneath it.
        li_search.setOnClickListener { }
        val re_up = dialog.findViewById<RelativeLayout>(R.id.re_up)
        re_up.setOnClickListener {
            prefs.HideMenu(re_up, dialog, "slide")
        }
        re_up.setVisibility(View.INVISIBLE)
        val re_all = dialog.findViewById<RelativeLayout>(R.id.re_all)
        re_all.setOnClickListener {
            // With a subscription, the menu closes and Search opens with type "all". Without one,
            // the VIP prompt is stacked on top of this menu, which stays open.
            if (prefs.GetSubscription()) {
                dialog.dismiss()
                val intent = Intent(activity, Search::class.java)
                intent.putExtra("type", "all")
                intent.putExtra("title", activity.getString(R.string.all))
                activity.startActivity(intent)
            } else {
                val dialogVip = DialogVip()
                val string = activity.getString(R.string.vip_all)
                dialogVip.VipDialog(prefs, activity, string)
            }
        }
        // Unlike re_all and re_nazdik, this entry, re_city and re_online skip the subscription
        // check.
        val re_random = dialog.findViewById<RelativeLayout>(R.id.re_random)
        re_random.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(activity, Search::class.java)
            intent.putExtra("type", "random")
            intent.putExtra("title", activity.getString(R.string.random))
            activity.startActivity(intent)
        }
        val re_city = dialog.findViewById<RelativeLayout>(R.id.re_city)
        re_city.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(activity, Search::class.java)
            intent.putExtra("type", "city")
            intent.putExtra("title", activity.getString(R.string.hamcity))
            activity.startActivity(intent)
        }
        val re_nazdik = dialog.findViewById<RelativeLayout>(R.id.re_nazdik)
        re_nazdik.setOnClickListener {
            if (prefs.GetSubscription()) {
                dialog.dismiss()
                val intent = Intent(activity, Search::class.java)
                intent.putExtra("type", "nazdik")
                intent.putExtra("title", activity.getString(R.string.nazdika))
                activity.startActivity(intent)
            } else {
                val dialogVip = DialogVip()
                val string = activity.getString(R.string.vip_nazdik)
                dialogVip.VipDialog(prefs, activity, string)
            }
        }
        val re_online = dialog.findViewById<RelativeLayout>(R.id.re_online)
        re_online.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(activity, Search::class.java)
            intent.putExtra("type", "online")
            intent.putExtra("title", activity.getString(R.string.online))
            activity.startActivity(intent)
        }
        val re_order = dialog.findViewById<RelativeLayout>(R.id.re_order)
        re_order.setOnClickListener {
            // This goes through HideMenu rather than dismiss and then opens the order dialog
            // straight away, so both calls run in the same click.
            prefs.HideMenu(re_up, dialog, "slide")
            DialogOrder().OrderDialog(prefs, activity)
        }
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                prefs.HideMenu(re_up, dialog as Dialog, "slide")
            }
            // Consuming every key stops the default back cancel from running; back on key-up takes
            // the "slide" HideMenu path instead.
            true
        }
        prefs.ShowMenu(re_up, "slide")
        val w = activity.resources.displayMetrics.widthPixels
        dialog.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
