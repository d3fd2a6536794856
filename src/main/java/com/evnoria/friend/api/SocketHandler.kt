/*
 * Keeps one process-wide Socket.IO client built from the Retrofit base URL; setSocket must run
 * before socket is read, because mSocket is lateinit.
 */
package com.evnoria.friend.api

import android.util.Log

import com.evnoria.friend.App

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URISyntaxException

object SocketHandler {
    lateinit var mSocket: Socket

    @get:Synchronized
    val socket: Socket
        get() = mSocket

    @Synchronized
    fun setSocket() {
        try {
            // On a malformed URL the error is only logged, and mSocket keeps its earlier value or
            // stays uninitialised.
            mSocket = IO.socket(RetrofitClientSocket.baseUrl)
        } catch (e: URISyntaxException) {
            Log.e(App.logName, e.toString())
        }
    }


}
