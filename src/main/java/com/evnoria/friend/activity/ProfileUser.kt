/*
 * Shows another user's profile, picked by the "id" extra, and lets the signed-in user like or
 * unlike it or open a chat with them. onCreate binds the views and click listeners. Each onResume
 * enqueues GetMyLike and schedules GetInfo through the handler, and onPause cancels that pending
 * post. Every network method builds an ApiInterface from RetrofitClientSocket and enqueues an
 * asynchronous call, and its callbacks write the shared fields id, like and active and update the
 * views. All actions compare id with prefs.GetUserId() so the user cannot like or chat with their
 * own profile.
 */
package com.evnoria.friend.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evnoria.friend.App
import com.evnoria.friend.R
import com.evnoria.friend.api.ApiInterface
import com.evnoria.friend.api.RetrofitClientSocket
import com.evnoria.friend.model.Prefs
import com.evnoria.friend.model.ServerData
import com.joooonho.SelectableRoundedImageView

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileUser : AppCompatActivity() {
   lateinit var img_back: ImageView
   lateinit var img_favorite: ImageView
   lateinit var txt_info: TextView
   lateinit var txt_data: TextView
   lateinit var txt_name: TextView
   lateinit var img_profile: SelectableRoundedImageView

   lateinit var re_menu: RelativeLayout
   lateinit var re_comment: RelativeLayout
   lateinit var txt_send: TextView
   lateinit var prefs: Prefs
   /**
    * Id of the profile being shown; it is sent to every endpoint and compared with the signed-in
    * user's id.
    */
   var id = "0"
   /**
    * Guards against duplicate chat requests: SendChat sets it false, and every callback path of
    * that call sets it back to true.
    */
   var active = true
   var profile = ""
   /**
    * Local copy of whether this profile is liked; the click handler flips it at once, and server
    * responses then overwrite it.
    */
   var like = false
   var block = false
   /**
    * No-argument Handler created with the activity, so it posts to the main thread's looper; it
    * holds only the delayed GetInfo runnable.
    */
   val handler = Handler()

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_profile_user)
      // Prefs is set up before any listener or network call reads GetUserId.
      prefs = Prefs()
      prefs.Main(this)
      val bundle = intent.extras
      // Throws if the intent has no extras; a missing "id" string becomes the literal "null"
      // through toString.
      id = bundle!!.getString("id").toString()


      re_comment = findViewById(R.id.re_comment)
      // This view and txt_send both start the same chat flow, and active makes a second tap a
      // no-op while a request is pending.
      re_comment.setOnClickListener {
         if (active) {
            SendChat()
         }
      }

      img_favorite = findViewById(R.id.img_favorite)

      // Optimistic toggle: the icon and like change before the server answers. For example, with
      // like false a tap sets the icon and like = true, then SetLike runs; if the server returns
      // status false, SetLike's callback sets like back to false and clears the icon. Taps on
      // one's own profile do nothing.
      img_favorite.setOnClickListener {
         if (id != prefs.GetUserId()) {
            if (like) {
               // Resource id 0 clears the drawable, so no icon means "not liked".
               img_favorite.setImageResource(0)
               like = false
               DisLike()
            } else {
               like = true
               img_favorite.setImageResource(R.drawable.android_favorite_1)
               SetLike()
            }
         }

      }

      img_back = findViewById(R.id.img_back)
      img_back.setOnClickListener {
         finish()
      }

      txt_info = findViewById(R.id.txt_info)
      txt_data = findViewById(R.id.txt_data)
      txt_name = findViewById(R.id.txt_name)
      img_profile = findViewById(R.id.img_profile)
      txt_send = findViewById(R.id.txt_send)
      txt_send.setOnClickListener {
         if (active) {
            SendChat()
         }
      }


   }

   /**
    * Asks the server to create or fetch a chat between the signed-in user and id, then opens Chat
    * with the returned room and type.
    */
   fun SendChat() {


      if (id != prefs.GetUserId()) {
         // Cleared before enqueueing so taps during the request are ignored until a callback
         // restores it.
         active = false
         val retrofit = RetrofitClientSocket.getRetrofitInstance()
         val apiInterface = retrofit.create(
             ApiInterface::class.java
         )
         val call = apiInterface.set_chat(prefs.GetUserId(), id)
         call.enqueue(
             object : Callback<ServerData.Message> {
                override fun onResponse(
                    call: Call<ServerData.Message>,
                    response: Response<ServerData.Message>
                ) {

                   // active is restored in both the 200 and non-200 branches, and also in
                   // onFailure, so the button never stays locked.
                   if (response.code() == 200) {
                      active = true

                      // A 200 response is assumed to carry a body; a null body would throw here.
                      if (response.body()!!.status == true) {


                         val intent = Intent(this@ProfileUser, Chat::class.java)
                         intent.putExtra("id", id)
                         intent.putExtra("room", response.body()!!.room)
                         intent.putExtra("type", response.body()!!.type)
                         startActivity(intent)

                      } else {
                         App.ShowToastError(response.body()!!.message.toString())
                      }

                   } else {
                      active = true
                      Log.e(App.logName, response.message())
                      Log.e(App.logName, response.code().toString())
                      App.ShowToastError(response.message())
                   }
                }

                override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                   Log.e(App.logName, t.toString())
                   App.ShowToastError(getString(R.string.internet))
                   active = true

                }
             }
         )


      }
   }

   /**
    * Loads the profile's name, picture, last-seen style text and info block and fills the views;
    * it is called only from the delayed runnable in onResume.
    */
   fun GetInfo() {


      val retrofit = RetrofitClientSocket.getRetrofitInstance()
      val apiInterface = retrofit.create(
          ApiInterface::class.java
      )
      val call = apiInterface.get_info(id)
      call.enqueue(
          object : Callback<ServerData.Message> {
             override fun onResponse(
                 call: Call<ServerData.Message>,
                 response: Response<ServerData.Message>
             ) {
                // The response can arrive after the activity has finished, and Glide and view
                // updates must not run then.
                if (isDestroyed) return

                if (response.code() == 200) {
                   if (response.body()!!.status == true) {

                      txt_name.text = response.body()!!.username

                      profile = response.body()!!.profile.toString()
                      Glide.with(this@ProfileUser)
                          .load(profile)
                          .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                          .into(img_profile)

                      // toString turns a null data into "null", which matches neither substring
                      // below and so takes the concatenation branch.
                      var data = response.body()!!.data.toString()

                      // For ids "11" and "12", R.string.data is always shown, whatever data holds.
                      if (id == "11" || id == "12") {
                         txt_data.text = getString(R.string.data)

                      } else {
                         // A data value containing either substring, such as "45 sec", shows
                         // R.string.data. Any other value, say X, shows "<data1> X <pish>".
                         if (data.contains("ثانیه") || data.contains("sec")) {
                            txt_data.text = getString(R.string.data)
                         } else {
                            txt_data.text =
                                getString(R.string.data1) + " " + response.body()!!.data + " " + getString(
                                    R.string.pish
                                )
                         }


                      }

                      // Four lines: username, city, the age label with age, and bio; a null field
                      // shows as "null" in the string concatenation.
                      txt_info.text =
                          response.body()!!.username + "\n" + response.body()!!.city + "\n" + getString(
                              R.string.age
                          ) + " " + response.body()!!.age + "\n" + response.body()!!.bio

                   } else {

                      App.ShowToastError(response.body()!!.message.toString())
                   }

                } else {
                   Log.e(App.logName, response.message())
                   Log.e(App.logName, response.code().toString())
                   App.ShowToastError(response.message())
                }
             }

             override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))


             }
          }
      )


   }

   /**
    * Reads the stored like state from the server; status true means liked and sets the icon,
    * anything else clears it.
    */
   fun GetMyLike() {


      val retrofit = RetrofitClientSocket.getRetrofitInstance()
      val apiInterface = retrofit.create(
          ApiInterface::class.java
      )
      val call = apiInterface.get_mylike(prefs.GetUserId(), id)
      call.enqueue(
          object : Callback<ServerData.Message> {
             override fun onResponse(
                 call: Call<ServerData.Message>,
                 response: Response<ServerData.Message>
             ) {

                if (response.code() == 200) {
                   if (response.body()!!.status == true) {
                      like = true

                      img_favorite.setImageResource(R.drawable.android_favorite_1)

                   } else {
                      like = false
                      img_favorite.setImageResource(0)
                   }

                } else {
                   Log.e(App.logName, response.message())
                   Log.e(App.logName, response.code().toString())
                   App.ShowToastError(response.message())
                }
             }

             override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))


             }
          }
      )


   }

   /**
    * The server's status, not the optimistic click, decides the final like state, and on any 200
    * the server message is shown as a success toast.
    */
   fun SetLike() {


      val retrofit = RetrofitClientSocket.getRetrofitInstance()
      val apiInterface = retrofit.create(
          ApiInterface::class.java
      )
      val call = apiInterface.set_like(prefs.GetUserId(), id)
      call.enqueue(
          object : Callback<ServerData.Message> {
             override fun onResponse(
                 call: Call<ServerData.Message>,
                 response: Response<ServerData.Message>
             ) {

                if (response.code() == 200) {
                   if (response.body()!!.status == true) {
                      like = true

                      img_favorite.setImageResource(R.drawable.android_favorite_1)

                   } else {
                      like = false
                      img_favorite.setImageResource(0)
                   }

                   App.ShowToastSuccess(response.body()!!.message.toString())

                } else {
                   Log.e(App.logName, response.message())
                   Log.e(App.logName, response.code().toString())
                   App.ShowToastError(response.message())
                }
             }

             override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))


             }
          }
      )


   }

   /**
    * Only status true changes state and shows a toast; on status false the optimistic unlike from
    * the click handler stays in place silently.
    */
   fun DisLike() {


      val retrofit = RetrofitClientSocket.getRetrofitInstance()
      val apiInterface = retrofit.create(
          ApiInterface::class.java
      )
      val call = apiInterface.remove_like(prefs.GetUserId(), id)
      call.enqueue(
          object : Callback<ServerData.Message> {
             override fun onResponse(
                 call: Call<ServerData.Message>,
                 response: Response<ServerData.Message>
             ) {

                if (response.code() == 200) {
                   if (response.body()!!.status == true) {
                      like = false
                      img_favorite.setImageResource(0)

                      App.ShowToastSuccess(response.body()!!.message.toString())

                   }


                } else {
                   Log.e(App.logName, response.message())
                   Log.e(App.logName, response.code().toString())
                   App.ShowToastError(response.message())
                }
             }

             override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))


             }
          }
      )


   }

   /**
    * Runs on every resume, so like state and profile data are refreshed after returning from Chat.
    * GetInfo starts 200 ms after GetMyLike is enqueued; a pause drops it until the next resume.
    */
   override fun onResume() {
      super.onResume()
      GetMyLike()
      handler.postDelayed(Runnable {
         GetInfo()
      },
          200)


   }

   override fun onPause() {
      // A null token removes every pending callback and message on this handler, not just the
      // GetInfo runnable.
      handler.removeCallbacksAndMessages(null)
      super.onPause()
   }

   override fun attachBaseContext(newBase: Context) {
      // Wraps the base context with ViewPump so that view inflation in this activity passes
      // through ViewPump's interceptors.
      super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))

   }
}
