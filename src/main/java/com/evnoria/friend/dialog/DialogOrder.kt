/*
 * Shows a search-filter dialog that collects a gender, an optional city and an age range, then
 * opens Search with them as extras. The four fields hold the current choice and are updated by the
 * switch and range-bar listeners. Each OrderDialog call resets gender to man, but city and the
 * ages are reset only when the instance is new. The city filter checks Prefs.GetSubscription and
 * sends non-subscribers to DialogVip. The dialog opens and closes through Prefs.ShowMenu and
 * HideMenu in "slide" mode.
 */
package com.evnoria.friend.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.appyvet.materialrangebar.RangeBar
import com.evnoria.friend.R
import com.evnoria.friend.activity.Search
import com.evnoria.friend.model.Prefs

class DialogOrder {

    var gender = ""
    var city = ""
    /**
     * Defaults sent to Search when the range bar is never moved.
     */
    var age_start = 15
    var age_end = 99

    fun OrderDialog(prefs: Prefs, activity: Activity) {

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_order)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val li_order: LinearLayout = dialog.findViewById(R.id.li_order)
        // An empty listener makes li_order consume its own taps, while a tap on re_up hides the
        // dialog.
        li_order.setOnClickListener {}

        val re_up: RelativeLayout = dialog.findViewById(R.id.re_up)
        re_up.setOnClickListener {
            prefs.HideMenu(re_up, dialog, "slide")
        }
        re_up.visibility = View.INVISIBLE

        val sw_man: Switch = dialog.findViewById(R.id.sw_man)
        val sw_women: Switch = dialog.findViewById(R.id.sw_women)
        val sw_city: Switch = dialog.findViewById(R.id.sw_city)

        // The dialog always opens with man selected, whatever the last choice was.
        gender = activity.getString(R.string.man)
        sw_man.isChecked = true
        sw_women.isChecked = false


        // The two switches form an exclusive pair: setting isChecked here fires the other switch's
        // listener, which writes the same values and stops there. For example, turning sw_man off
        // sets women, checks sw_women, and sw_women's listener then sets women again and leaves
        // sw_man off.
        sw_man.setOnCheckedChangeListener { _, b ->
            if (b) {
                gender = activity.getString(R.string.man)
                sw_man.isChecked = true
                sw_women.isChecked = false

            } else {
                gender = activity.getString(R.string.women)
                sw_man.isChecked = false
                sw_women.isChecked = true
            }


        }

        sw_women.setOnCheckedChangeListener { _, b ->
            if (b) {
                gender = activity.getString(R.string.women)
                sw_man.isChecked = false
                sw_women.isChecked = true
            } else {
                gender = activity.getString(R.string.man)
                sw_man.isChecked = true
                sw_women.isChecked = false
            }
        }

        // Only subscribers may filter by city; for anyone else the switch is forced off, city is
        // cleared and the VIP dialog opens.
        sw_city.setOnCheckedChangeListener { _, b ->

            if (prefs.GetSubscription()) {
                if (b) {
                    city = "${prefs.GetCity()}"
                } else {
                    // An empty city is sent when the city filter is off.
                    city = ""
                }
            } else {
                sw_city.isChecked = false
                city = ""
                DialogVip().VipDialog(prefs, activity, activity.getString(R.string.vip_order))
            }
        }

        val rangebar: RangeBar = dialog.findViewById(R.id.rangebar)
        rangebar.setOnRangeBarChangeListener(object : RangeBar.OnRangeBarChangeListener {
            override fun onTouchStarted(rangeBar: RangeBar) {
            }

            override fun onTouchEnded(rangeBar: RangeBar) {
            }

            override fun onRangeChangeListener(
                rangeBar: RangeBar,
                leftPinIndex: Int,
                rightPinIndex: Int,
                leftPinValue: String,
                rightPinValue: String
            ) {
                // Pin labels are parsed as whole numbers; for example, pins at 20 and 35 set
                // age_start to 20 and age_end to 35.
                age_start = leftPinValue.toInt()
                age_end = rightPinValue.toInt()
            }

        })


        val txt_search: TextView = dialog.findViewById(R.id.txt_search)
        // The dialog closes before Search starts, and type "order" is always sent alongside the
        // current field values.
        txt_search.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(activity, Search::class.java)
            intent.putExtra("type", "order")
            intent.putExtra("title", activity.getString(R.string.order))
            intent.putExtra("age_start", age_start)
            intent.putExtra("age_end", age_end)
            intent.putExtra("city", city)
            intent.putExtra("gender", gender)
            activity.startActivity(intent)
        }


        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Back is handled on key up only, and returning true swallows all other keys.
                prefs.HideMenu(re_up, dialog as Dialog, "slide")
            }
            true
        }

        prefs.ShowMenu(re_up, "slide")

        var window: Window? = dialog.window
        // Full display width in pixels, with the height wrapping the filter content.
        val width = activity.resources.displayMetrics.widthPixels

        window?.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT)

        dialog.show()

    }
}
