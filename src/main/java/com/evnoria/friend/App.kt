package com.evnoria.friend

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.widget.Toast
import com.evnoria.friend.api.RetrofitClient
import com.google.firebase.FirebaseApp

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        FirebaseApp.initializeApp(this)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context

        val logName = "friend"
        val urlPrivate = "http://chat-host.example/friendlychat/privacy.html"
        val email = "support@chat-host.example"

        /** Bazaar's public key for the purchase check; none ships with the sources. */
        val RSA_KEY = ""

        /** True when the store is Cafe Bazaar, false for Myket. */
        fun getBazaar() = true

        fun getPackageName() = "com.evnoria.friend"

        /** Set from user/get_subscription: true while more than 31 days of subscription are left. */
        var sub180 = false

        /** Where the file server keeps chat files and photos. */
        val url = RetrofitClient.baseUrl + "upload/"

        /** Blur radius for chat images not yet downloaded. */
        val radius = 25

        /** Folder of the app's own storage where chat files are kept, ending in "/". */
        val path: String
            get() = context.filesDir.path + "/"

        fun ShowToastSuccess(message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        fun ShowToastError(message: String) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
