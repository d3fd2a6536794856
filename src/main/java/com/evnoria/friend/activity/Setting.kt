/*
 * Settings screen that shows the user's name and picture, saves two push-notification switches
 * through Prefs, and opens rules, a web page, mail, the shop and the profile. It can also slide in
 * a panel holding one of two paged user lists, liked users or blocked users. Opening a list calls
 * RestartLike and then GetLike or GetBlock. Their callbacks turn each server page into UserLike
 * items in array_item and pass the first page to SetItem and later pages to UpdateItem. SetItem's
 * scroll listener asks for further pages, and the fields page, isLoading, insert, active and like
 * carry the paging state between these calls.
 */
package com.evnoria.friend.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evnoria.friend.App
import com.evnoria.friend.R
import com.evnoria.friend.adapter.UserLikeAdapter
import com.evnoria.friend.api.ApiInterface
import com.evnoria.friend.api.RetrofitClientSocket
import com.evnoria.friend.dialog.DialogRules
import com.evnoria.friend.dialog.DialogVip
import com.evnoria.friend.model.Prefs
import com.evnoria.friend.model.ServerData
import com.evnoria.friend.model.UserLike
import com.joooonho.SelectableRoundedImageView
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.ArrayList
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Setting : AppCompatActivity() {

    // init var
    var page = 1
    /**
     * Starts true so no scroll can request a page before SetItem runs. The scroll listener sets it
     * true while a page is in flight, and SetItem or UpdateItem set it back to false. An empty,
     * failed or status-false page leaves it true, so paging of that list stops until RestartLike.
     */
    var isLoading = true
    /**
     * Size of array_item just before the next page is requested. UpdateItem uses it as the first
     * inserted position, so with 30 items shown and 30 more arriving it notifies the range 30 to
     * 59.
     */
    var insert = 0
    /**
     * False until SetItem has built the adapter for the current list. While false, a response
     * starts a fresh array_item and calls SetItem; once true, responses append and call
     * UpdateItem.
     */
    var active = false
    /**
     * Which list is open: true for likes, false for blocks. GetLike and GetBlock set it before
     * sending, and it is read by their callbacks and by the scroll listener to choose the next
     * request.
     */
    var like = false

    // array
    lateinit var array_item:ArrayList<UserLike>

    // public class
    lateinit var prefs: Prefs

    // adapter
    lateinit var adapter: UserLikeAdapter

    // view
    lateinit var sw_volume: Switch
    lateinit var sw_invoice: Switch
    lateinit var re_main: RecyclerView
    lateinit var txt_sub:TextView
    lateinit var txt_name:TextView
    lateinit var txt_title:TextView
    lateinit var txt_heart:TextView
    lateinit var progress: ProgressBar
    lateinit var li_user: LinearLayout
    lateinit var img_back:ImageView
    lateinit var img_profile: SelectableRoundedImageView
    lateinit var li_heart: LinearLayout
    lateinit var li_shop: LinearLayout
    lateinit var li_profile:LinearLayout
    lateinit var re_menu: RelativeLayout
    lateinit var li_rules: LinearLayout
    lateinit var li_envelop: LinearLayout
    lateinit var li_user_lock: LinearLayout
    lateinit var txt_black_list:TextView
    lateinit var li_black_list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // call public class
        prefs= Prefs()
        // Runs before any other Prefs call here, because the switches below read their saved state
        // from prefs immediately.
        prefs.Main(this)

        li_user=findViewById(R.id.li_user)
        li_user.setOnClickListener {
        }

        txt_sub=findViewById(R.id.txt_sub)
        progress=findViewById(R.id.progress)
        re_main=findViewById(R.id.re_main)
        txt_title=findViewById(R.id.txt_title)
        re_menu=findViewById(R.id.re_menu)
        // The list panel starts hidden; ShowMenu and HideMenu with "slide" open and close it, and
        // tapping the panel itself closes it.
        re_menu.visibility=View.INVISIBLE
        re_menu.setOnClickListener {
            prefs.HideMenu(re_menu,null,"slide")
        }

        sw_invoice=findViewById(R.id.sw_invoice)
        // The saved value is set before the listener is attached, so restoring it does not save it
        // again or contact the server.
        sw_invoice.isChecked=prefs.GetPushNew()
        sw_invoice.setOnCheckedChangeListener { buttonView, isChecked ->
            prefs.SetPushNew(isChecked)
            // The new value is stored first because GetSubscription reads GetPushNew to build the
            // invoice flag it sends, 1 when on and 0 when off.
            GetSubscription()
        }

        sw_volume=findViewById(R.id.sw_volume)
        sw_volume.isChecked=prefs.GetPushSound()
        sw_volume.setOnCheckedChangeListener { buttonView, isChecked ->
            prefs.SetPushSound(isChecked)
        }

        li_rules = findViewById(R.id.li_rules)
        li_rules.setOnClickListener {
            val dialog= DialogRules()
            dialog.RulesDialog(prefs,this@Setting)
        }
        li_user_lock=findViewById(R.id.li_user_lock)
        li_user_lock.setOnClickListener {
            // Hands App.urlPrivate to whatever app handles ACTION_VIEW for that URI.
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(App.urlPrivate)
            startActivity(i)
        }
        li_envelop=findViewById(R.id.li_envelop)
        li_envelop.setOnClickListener {
            // A mailto URI addressed to App.email, shown through a chooser so the user picks the
            // mail app.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", App.email, null))
            startActivity(Intent.createChooser(intent, "Select Mail"))

        }
        txt_black_list=findViewById(R.id.txt_black_list)
        li_black_list=findViewById(R.id.li_black_list)
        li_black_list.setOnClickListener {
            // RestartLike has to run before GetBlock so that page 1 replaces whatever list was
            // shown before.
            prefs.ShowMenu(re_menu,"slide")
            txt_title.text=getString(R.string.decx_black_list)
            RestartLike()
            GetBlock()
        }

        txt_heart=findViewById(R.id.txt_heart)
        li_heart=findViewById(R.id.li_heart)
        li_heart.setOnClickListener {
            // Only users whom prefs marks as subscribed, a flag GetSubscription refreshes from the
            // server, can open the like list. Everyone else gets the VIP dialog with the vip_like
            // text.
            if(prefs.GetSubscription()){
                prefs.ShowMenu(re_menu,"slide")
                txt_title.text=getString(R.string.decx_like)
                RestartLike()
                GetLike()
            }else {
                //alert vip
                val dialog = DialogVip()
                val text=getString(R.string.vip_like)
                dialog.VipDialog(prefs,this@Setting,text)
            }
        }
        li_shop=findViewById(R.id.li_shop)
        li_shop.setOnClickListener {
            val intent = Intent(this@Setting, Shop::class.java)
            startActivity(intent)
        }
        li_profile=findViewById(R.id.li_profile)
        li_profile.setOnClickListener {
            val intent = Intent(this@Setting, Profile::class.java)
            startActivity(intent)
        }
        img_profile=findViewById(R.id.img_profile)
        txt_name=findViewById(R.id.txt_name)
        img_back=findViewById(R.id.img_back)
        img_back.setOnClickListener {
            finish()
        }

    }

    /**
     * Sends the token and invoice flag, then on a 200 reply with status true updates the stored
     * subscription flag, App.sub180 and txt_sub. A non-200 reply is logged and toasted. A
     * status-false reply changes nothing.
     */
    fun GetSubscription() {

        var invoice=0
        if(prefs.GetPushNew()){
            invoice=1
        }

        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.get_subscription(prefs.GetToken(),invoice)

        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {

                    // if status == true
                    if (response.body()!!.status == true) {

                        // if not buy
                        if (response.body()!!.subscription == "") {
                            prefs.SetSubscription(false)
                            App.sub180 = false
                            txt_sub.text=getString(R.string.shoping)
                        }else {
                            prefs.SetSubscription(true)
                            // The subscription text is split on spaces and its first word must
                            // parse as an integer, or toInt throws. A first word of 45 sets sub180
                            // true (45 > 31), while 30 sets it false.
                            val text= response.body()!!.subscription!!.split(" ")
                            App.sub180 = text[0].toInt() > 31
                            txt_sub.text=getString(R.string.subscription)+" "+response.body()!!.subscription
                        }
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
        })
    }

    /**
     * Asks get_count_like for the current user id and writes user_count into txt_heart. Errors
     * only log and toast, leaving the previous text.
     */
    fun GetCountLike() {

        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.get_count_like(prefs.GetUserId())

        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {
                    txt_heart.text = response.body()!!.user_count.toString()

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
        })
    }

    /**
     * Same as GetCountLike but for blocks, writing into txt_black_list. RemoveBlock calls it again
     * so the count follows a removal.
     */
    fun GetCountBlock() {

        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.get_count_block(prefs.GetUserId())

        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {
                    txt_black_list.text = response.body()!!.user_count.toString()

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
        })
    }

    /**
     * Fetches page number page of the like list. Setting like to true here means a GetBlock
     * response still in flight will be discarded by its own check.
     */
    fun GetLike() {

        like=true

        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.get_like(page,prefs.GetUserId())

        call.enqueue(object : Callback<ServerData.GetLike> {
            override fun onResponse(call: Call<ServerData.GetLike>, response: Response<ServerData.GetLike>) {
                // The answer for a list that is no longer open is dropped.
                if (!like) return
                if (response.code() == 200) {

                    if (response.body()!!.status == true) {
                        if (response.body()!!.product.isNotEmpty()) {

                            // On the first page of a list the previous items are thrown away; on
                            // later pages the new ones are appended.
                            if (!active) {
                                array_item = ArrayList()
                            }

                            for (i in response.body()!!.product.indices) {
                                val model = UserLike()
                                model.id = response.body()!!.product[i].id!!
                                model.username = response.body()!!.product[i].username!!
                                model.userId = response.body()!!.product[i].user_id!!
                                model.profile=response.body()!!.product[i].profile!!
                                // The type tag goes into each item so the shared UserLikeAdapter
                                // receives which list a row belongs to.
                                model.type="like"
                                array_item.add(model)
                            }

                            if (active) {
                                UpdateItem()
                            } else {
                                SetItem()
                            }
                        }else {
                            // An empty page only hides the spinner. On page 1 the list stays
                            // cleared by RestartLike, and on later pages isLoading stays true.
                            progress.visibility = View.GONE
                        }
                    }else {
                        progress.visibility = View.GONE
                    }

                } else {
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                    progress.visibility = View.GONE
                }
            }
            override fun onFailure(call: Call<ServerData.GetLike>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
                progress.visibility = View.GONE
            }
        })
    }

    /**
     * Mirror of GetLike for the block list. It sets like to false and tags items "block", and the
     * scroll listener calls it for further pages while like is false.
     */
    fun GetBlock() {

        like=false

        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.get_block(page,prefs.GetUserId())

        call.enqueue(object : Callback<ServerData.GetLike> {
            override fun onResponse(call: Call<ServerData.GetLike>, response: Response<ServerData.GetLike>) {
                // The answer for a list that is no longer open is dropped.
                if (like) return
                if (response.code() == 200) {

                    if (response.body()!!.status == true) {
                        if (response.body()!!.product.isNotEmpty()) {

                            if (!active) {
                                array_item = ArrayList()
                            }

                            for (i in response.body()!!.product.indices) {
                                val model = UserLike()
                                model.id = response.body()!!.product.get(i).id!!
                                model.username = response.body()!!.product.get(i).username!!
                                model.userId = response.body()!!.product.get(i).user_id!!
                                model.profile=response.body()!!.product[i].profile!!
                                model.type="block"
                                array_item.add(model)
                            }

                            if (active) {
                                UpdateItem()
                            } else {
                                SetItem()
                            }
                        }else {
                            progress.visibility = View.GONE
                        }
                    }else {
                        progress.visibility = View.GONE
                    }

                } else {
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                    progress.visibility = View.GONE
                }
            }
            override fun onFailure(call: Call<ServerData.GetLike>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
                progress.visibility = View.GONE
            }
        })
    }

    /**
     * Builds a three-column grid over array_item for the first page of the open list. The adapter
     * is given that same list object, so later pages appended to it only need the range
     * notification in UpdateItem.
     */
    fun SetItem() {
        progress.visibility = View.GONE
        val layoutManager = GridLayoutManager(this@Setting, 3)
        re_main.layoutManager = layoutManager

        adapter = UserLikeAdapter(this@Setting, array_item)
        re_main.adapter = adapter

        re_main.smoothScrollBy(0, 1)
        re_main.smoothScrollBy(0, -1)

        // Each list opening calls SetItem again, so earlier listeners are removed to keep one page
        // request per threshold crossing.
        re_main.clearOnScrollListeners()
        re_main.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                if (!isLoading) {
                    // Loads when the first visible row is within five rows of the last unseen
                    // ones. With 60 items, 12 visible and row 44 first, 48 <= 49 triggers a
                    // request; with row 42 first, 48 <= 47 does not.
                    if (totalItemCount - visibleItemCount <= firstVisibleItemPosition + 5) {
                        // Recorded before page grows so UpdateItem knows where the coming rows
                        // start.
                        insert = array_item.size
                        isLoading = true
                        page ++

                        if(like){
                            GetLike()
                        }else {
                            GetBlock()
                        }

                    }
                }
            }
        })


        // Cleared only after the adapter and listener are in place. From here on, responses for
        // this list go through UpdateItem.
        isLoading = false
        active = true
    }

    /**
     * Tells the adapter about the rows added since insert was recorded. Afterwards, isLoading is
     * released so the listener may ask for the next page.
     */
    fun UpdateItem() {
        adapter.notifyItemRangeInserted(insert, array_item.size - insert)
        isLoading = false
    }

    /**
     * Resets paging to page 1 before a list is requested. Detaching the adapter hides the old rows
     * while the spinner shows, and isLoading true blocks the scroll listener until the new first
     * page arrives.
     */
    fun RestartLike() {
        active=false
        page=1
        insert = 0
        isLoading=true
        re_main.adapter=null
        progress.visibility = View.VISIBLE
    }

    /**
     * Asks the server to remove id from the current user's block list. On a 200 reply with status
     * true it drops the row at pos from array_item, refreshes the adapter, toasts the server
     * message and reloads the block count. pos must be a valid index in array_item.
     */
    fun RemoveBlock(id:String,pos: Int) {

        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.remove_block(prefs.GetUserId(),id)

        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        adapter.notifyItemRemoved(pos)
                        array_item.removeAt(pos)
                        adapter.notifyDataSetChanged()
                        App.ShowToastSuccess(response.body()!!.message.toString())
                        GetCountBlock()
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
        })
    }

    /**
     * Runs each time the screen returns to the front, including after Shop or Profile, so
     * subscription state, both counters, the picture and the name are reloaded.
     */
    override fun onResume() {
        super.onResume()
        GetSubscription()
        // The two counter requests are posted on the current thread's looper 200 and 400 ms later,
        // so the three requests are started at staggered times.
        Handler().postDelayed({ GetCountLike() }, 200)
        Handler().postDelayed({ GetCountBlock() }, 400)

        // With no stored picture, a default image is loaded, chosen by comparing the stored gender
        // with the man string. Otherwise the stored profile value is loaded.
        if (prefs.GetProfile() == "") {
            val pro:String
            pro = if(prefs.GetGender()==getString(R.string.man)){
                "http://chat-host.example/friendlychat/upload/man.png"
            }else {
                "http://chat-host.example/friendlychat/upload/woman.png"
            }
            Glide.with(this@Setting).load(pro).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(img_profile)
        } else {
            Glide.with(this@Setting).load(prefs.GetProfile()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(img_profile)
        }
        txt_name.text=prefs.GetUsername()

    }

    /**
     * Wrapping the base context lets ViewPump intercept view inflation for this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

}
