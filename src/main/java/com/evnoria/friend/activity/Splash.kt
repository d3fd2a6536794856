/*
 * Shows a splash screen that either sends a user who is already logged in straight to Main or
 * tries a device-based login. For a user who is not logged in, onCreate reads the ANDROID_ID,
 * stores it in Prefs and starts GetLogin. GetLogin sends the id through Retrofit. A reply with
 * status true copies the profile into Prefs and marks the login. A reply with status false, or
 * running out of retries, sets active instead. Neither outcome navigates by itself: the continue
 * text later reads the login flag and active to choose Main, Register or a waiting toast.
 */
package com.evnoria.friend.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.evnoria.friend.App
import com.evnoria.friend.R
import com.evnoria.friend.api.ApiInterface
import com.evnoria.friend.api.RetrofitClientSocket
import com.evnoria.friend.model.Prefs
import com.evnoria.friend.model.ServerData

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Splash : AppCompatActivity() {

    /**
     * Constructed and then bound to this activity through Main before any getter or setter here is
     * used.
     */
    lateinit var prefs: Prefs

    lateinit var txt_sign: TextView
    lateinit var txt_private: TextView
    lateinit var txt_continuation: TextView

    /**
     * Retry budget shared by every GetLogin call; each non-200 reply or network failure takes one.
     */
    var counter = 5
    /**
     * Set only by GetLogin when the server refuses the id or retries run out; until then continue
     * only shows a toast.
     */
    var active = false

    /**
     * Filled only for users who are not logged in, and passed as the single argument of the login
     * call.
     */
    @SuppressLint("HardwareIds")
    var android_id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        prefs = Prefs()
        prefs.Main(this)

        txt_sign = findViewById(R.id.txt_sign)
        txt_private = findViewById(R.id.txt_private)
        txt_private.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(App.urlPrivate)
            startActivity(intent)
        }

        txt_continuation = findViewById(R.id.txt_continuation)
        // A successful GetLogin only hides txt_sign and saves the login, so going on to Main still
        // waits for this tap.
        txt_continuation.setOnClickListener {

            if (prefs.GetLogin()) {
                val intent = Intent(this, Main::class.java)
                startActivity(intent)
                finish()
            } else {
                if (active) {
                    val intent = Intent(this, Register::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    val msg = getString(R.string.please)
                    App.ShowToastSuccess(msg)
                }
            }
        }


        // Logged-in users skip the network; finishing the splash keeps back from returning to it.
        if (!prefs.GetLogin()) {
            android_id = Settings.Secure.getString(
                App.context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // With an empty id no request is made, active stays false, and continue can only show
            // the toast.
            if (android_id != "") {
                prefs.SetAndroidId(android_id)
                GetLogin()
            }
        } else {
            txt_sign.visibility = View.INVISIBLE
            val intent = Intent(this, Main::class.java)
            startActivity(intent)
            finish()
        }
    }


    /**
     * Recursive retry. Each failure decrements counter and calls again straight from the callback,
     * with no delay. With counter at 5, the sixth call finds 0 and sets active instead.
     */
    fun GetLogin() {

        if (counter > 0) {

            val apiInterface =
                RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
            val call = apiInterface.login(android_id)
            call.enqueue(object : Callback<ServerData.Message> {
                override fun onResponse(
                    call: Call<ServerData.Message>,
                    response: Response<ServerData.Message>
                ) {

                    // Only HTTP 200 counts as an answer; any other code is handled like a network
                    // failure and uses up a retry.
                    if (response.code() == 200) {

                        // String templates store a null field as the text "null", while id uses !!
                        // and throws if it is missing.
                        if (response.body()!!.status == true) {
                            prefs.SetToken("${response.body()!!.token}")
                            prefs.SetUserId(response.body()!!.id!!)
                            prefs.SetUsername("${response.body()!!.username}")
                            prefs.SetProfile("${response.body()!!.profile}")
                            prefs.SetBio("${response.body()!!.bio}")
                            prefs.SetGender("${response.body()!!.gender}")
                            prefs.SetAge("${response.body()!!.age}")
                            prefs.SetCity("${response.body()!!.city}")
                            prefs.SetState("${response.body()!!.state}")
                            // The login flag is written after all profile fields, so a later
                            // GetLogin check sees a complete profile.
                            prefs.SetLogin(true)
                            txt_sign.visibility = View.INVISIBLE
                        } else {
                            // The server answered but refused this device; no retry follows, and
                            // continue now opens Register.
                            active = true
                        }


                    } else {
                        Log.e(App.logName, response.message())
                        Log.e(App.logName, "${response.code()}")
                        App.ShowToastError(response.message())
                        counter -= 1
                        GetLogin()


                    }
                }

                override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                    Log.e(App.logName, t.toString())
                    App.ShowToastError(getString(R.string.internet))
                    counter -= 1
                    GetLogin()
                }
            })


        } else {
            // Reached once counter hits 0, so Register becomes available even though no login
            // succeeded.
            active = true
        }

    }

    /**
     * Wraps the base context so views inflated by this activity pass through ViewPump.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onBackPressed() {
        finish()
    }
}
