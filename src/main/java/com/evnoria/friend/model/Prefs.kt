/*
 * Wraps the "Prefs" SharedPreferences file with typed getters and setters for profile text, login
 * and option flags, and per-id counters. It also holds helpers that animate a RelativeLayout menu
 * in and out with YoYo, and one that swaps ASCII digits for Persian ones. Main(activity) must run
 * before any getter or setter, because it initializes the lateinit shared and editor fields. A
 * call made earlier throws UninitializedPropertyAccessException. Every setter writes through the
 * single shared editor and commits synchronously.
 */
package com.evnoria.friend.model

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.evnoria.friend.App

class Prefs {
    /**
     * Assigned only in Main; reading it before that throws.
     */
    lateinit var shared : SharedPreferences
    /**
     * One editor reused by every setter, so each commit also writes any edits still pending on it.
     */
    lateinit var editor : SharedPreferences.Editor
    lateinit var act:Activity


    /**
     * Binds the activity and opens the preferences; calling it again replaces the stored activity,
     * preferences and editor.
     */
    fun Main(activity: Activity) {
        act = activity
        shared = App.context.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
        editor = shared.edit()

    }

    /**
     * After a 100 ms delay, makes the view visible and then plays a 300 ms entrance. An anim value
     * other than "fade", "zoom" or "slide" just shows the view without animation.
     */
    fun ShowMenu(re_up: RelativeLayout, anim:String) {

        // Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, such as the main thread.
        Handler().postDelayed({
            re_up.visibility = View.VISIBLE

            when (anim) {
                "fade" -> {
                    YoYo.with(Techniques.FadeIn)
                        .duration(300)
                        .repeat(0)
                        .playOn(re_up)
                }
                "zoom" -> {
                    YoYo.with(Techniques.ZoomIn)
                        .duration(300)
                        .repeat(0)
                        .playOn(re_up)
                }
                "slide" -> {
                    YoYo.with(Techniques.SlideInUp)
                        .duration(300)
                        .repeat(0)
                        .playOn(re_up)
                }

            }

        },100)

    }

    /**
     * Plays the exit animation first and hides the view only afterwards. An unknown anim value
     * skips the animation but still hides the view and dismisses the dialog.
     */
    fun HideMenu(re_up: RelativeLayout , dialog: Dialog? , anim:String) {

        when (anim) {
            "fade" -> {
                YoYo.with(Techniques.FadeOut)
                    .duration(300)
                    .repeat(0)
                    .playOn(re_up)
            }
            "zoom" -> {
                YoYo.with(Techniques.ZoomOut)
                    .duration(300)
                    .repeat(0)
                    .playOn(re_up)
            }
            "slide" -> {
                YoYo.with(Techniques.SlideOutDown)
                    .duration(300)
                    .repeat(0)
                    .playOn(re_up)
            }

        }

        // The 300 ms delay matches the animation duration, so the view goes invisible and the
        // nullable dialog is dismissed only once the exit has finished.
        Handler().postDelayed({
            re_up.visibility = View.INVISIBLE
            dialog?.dismiss()
        },300)

    }

    /**
     * Each replace maps one ASCII digit and leaves other characters alone; for example "105"
     * becomes "۱۰۵".
     */
    fun convertToPersianDigits(value: String): String {
        return value
            .replace("1", "۱")
            .replace("2", "۲")
            .replace("3", "۳")
            .replace("4", "۴")
            .replace("5", "۵")
            .replace("6", "۶")
            .replace("7", "۷")
            .replace("8", "۸")
            .replace("9", "۹")
            .replace("0", "۰")
    }

    /**
     * Clears only the login flag; username, token, user id and the other stored values remain.
     */
    fun Logout() {
        SetLogin(false)
    }


    /**
     * String getters return "" when the key is absent and keep SharedPreferences' nullable return
     * type.
     */
    fun GetUsername() : String? {
        return shared.getString("username" ,"")
    }
    fun SetUsername(name:String) {
        editor.putString("username" ,name)
        editor.commit()
    }

    fun GetGender() : String? {
        return shared.getString("gender" ,"")
    }
    fun SetGender(name:String) {
        editor.putString("gender" ,name)
        editor.commit()
    }

    fun GetAge() : String? {
        return shared.getString("age" ,"")
    }
    fun SetAge(name:String) {
        editor.putString("age" ,name)
        editor.commit()
    }

    fun GetCity() : String? {
        return shared.getString("city" ,"")
    }
    fun SetCity(name:String) {
        editor.putString("city" ,name)
        editor.commit()
    }

    fun GetState() : String? {
        return shared.getString("state" ,"")
    }
    fun SetState(name:String) {
        editor.putString("state" ,name)
        editor.commit()
    }

    fun GetBio() : String? {
        return shared.getString("bio" ,"")
    }
    fun SetBio(name:String) {
        editor.putString("bio" ,name)
        editor.commit()
    }

    fun GetToken() : String? {
        return shared.getString("token" ,"")
    }
    fun SetToken(name:String) {
        editor.putString("token" ,name)
        editor.commit()
    }

    /**
     * Stored under "user_idd" and returns "0" when absent, giving a non-null String.
     */
    fun GetUserId() : String {
        return shared.getString("user_idd" ,"0").toString()
    }
    fun SetUserId(id: String) {
        editor.putString("user_idd" ,id)
        editor.commit()
    }

    fun GetAndroidId() : String? {
        return shared.getString("android_id" ,"")
    }
    fun SetAndroidId(name:String) {
        editor.putString("android_id" ,name)
        editor.commit()
    }

    fun GetProfile() : String? {
        return shared.getString("profile" ,"")
    }
    fun SetProfile(name:String) {
        editor.putString("profile" ,name)
        editor.commit()
    }

    /**
     * Boolean getters here default to false when the key has never been written.
     */
    fun GetLogin() : Boolean {
        return shared.getBoolean("login" ,false)
    }
    fun SetLogin(bo:Boolean) {
        editor.putBoolean("login" ,bo)
        editor.commit()
    }

    fun GetRate() : Boolean {
        return shared.getBoolean("rate" ,false)
    }
    fun SetRate(bo:Boolean) {
        editor.putBoolean("rate" ,bo)
        editor.commit()
    }

    fun GetSubscription() : Boolean {
        return shared.getBoolean("subscription" ,false)
    }
    fun SetSubscription(bo:Boolean) {
        editor.putBoolean("subscription" ,bo)
        editor.commit()
    }

    fun GetFake1_1() : Boolean {
        return shared.getBoolean("fake_1_1" ,false)
    }
    fun SetFake1_1(bo:Boolean) {
        editor.putBoolean("fake_1_1" ,bo)
        editor.commit()
    }
    fun GetFake1_2() : Boolean {
        return shared.getBoolean("fake_1_2" ,false)
    }
    fun SetFake1_2(bo:Boolean) {
        editor.putBoolean("fake_1_2" ,bo)
        editor.commit()
    }
    fun GetFake2_1() : Boolean {
        return shared.getBoolean("fake_2_1" ,false)
    }
    fun SetFake2_1(bo:Boolean) {
        editor.putBoolean("fake_2_1" ,bo)
        editor.commit()
    }
    fun GetFake2_2() : Boolean {
        return shared.getBoolean("fake_2_2" ,false)
    }
    fun SetFake2_2(bo:Boolean) {
        editor.putBoolean("fake_2_2" ,bo)
        editor.commit()
    }

    /**
     * Reads an int counter stored under "fake_" followed by id, starting at 0.
     */
    fun GetFake(id:String) : Int {
        return shared.getInt("fake_$id" ,0)
    }
    /**
     * Increments rather than assigns: successive calls store 1, 2, 3, … for the same id.
     */
    fun SetFake(id:String) {
        var ss = shared.getInt("fake_$id", 0)
        ss++
        editor.putInt("fake_$id" ,ss)
        editor.commit()
    }

    /**
     * The key joins str and id with no separator; for example str "chat" and id "5" give
     * "free_chat5".
     */
    fun GetFree(str: String , id:String) : Int {
        return shared.getInt("free_$str$id" ,0)
    }
    /**
     * Adds one to the same counter that GetFree reads, starting from 0.
     */
    fun SetFree(str: String , id:String) {
        var ss = shared.getInt("free_$str$id", 0)
        ss++
        editor.putInt("free_$str$id" ,ss)
        editor.commit()
    }

    fun GetBlock() : Boolean {
        return shared.getBoolean("block" ,false)
    }
    fun SetBlock(bo:Boolean) {
        editor.putBoolean("block" ,bo)
        editor.commit()
    }

    /**
     * Per-id flag under "online_fake_" plus id, false when never set.
     */
    fun GetOnlineFake(id:String) : Boolean {
        return shared.getBoolean("online_fake_$id" ,false)
    }
    fun SetOnlineFake(bo:Boolean , id:String) {
        editor.putBoolean("online_fake_$id" ,bo)
        editor.commit()
    }
    fun GetStartOn(id:String) : Int {
        return shared.getInt("start_$id" ,0)
    }
    /**
     * Stores the given value directly, unlike SetFake and SetFree, which increment.
     */
    fun SetStartOn(id:String , ss:Int) {
        editor.putInt("start_$id" ,ss)
        editor.commit()
    }

    /**
     * Defaults to true, matching the default MyFirebaseMessagingService uses when it decides
     * whether a push is silent.
     */
    fun GetPushSound() : Boolean {
        return shared.getBoolean("push_sound" ,true)
    }
    fun SetPushSound(bo:Boolean) {
        editor.putBoolean("push_sound" ,bo)
        editor.commit()
    }
    /**
     * Also true by default, unlike the other boolean flags.
     */
    fun GetPushNew() : Boolean {
        return shared.getBoolean("push_new" ,true)
    }
    fun SetPushNew(bo:Boolean) {
        editor.putBoolean("push_new" ,bo)
        editor.commit()
    }

    fun GetRules() : Boolean {
        return shared.getBoolean("rules" ,false)
    }
    fun SetRules(bo:Boolean) {
        editor.putBoolean("rules" ,bo)
        editor.commit()
    }
    /**
     * False until SetProfileShow stores true.
     */
    fun GetProfileShow() : Boolean {
        return shared.getBoolean("profile_show" ,false)
    }
    fun SetProfileShow(bo:Boolean) {
        editor.putBoolean("profile_show" ,bo)
        editor.commit()
    }


}
