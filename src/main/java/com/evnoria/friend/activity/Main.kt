/*
 * Runs the home screen: a vertical list of chat conversations and a horizontal strip of users from
 * the vip endpoint, both loaded page by page over Retrofit and kept current by socket events. Each
 * list follows the same cycle. A Restart method resets the page, insert index and flags, and the
 * Get method fetches a page. The first reply builds the adapter through Set, later replies append
 * through Update, and a scroll listener asks for the next page. Socket listeners post onto the
 * shared handler before touching the lists. For users without a subscription, timers ask the
 * server for chat_fake messages for ids 11 and 12, and flags in Prefs record each finished step.
 */
package com.evnoria.friend.activity

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnoria.friend.App
import com.evnoria.friend.R
import com.evnoria.friend.adapter.UserChatAdapter
import com.evnoria.friend.adapter.VipAdapter
import com.evnoria.friend.api.ApiInterface
import com.evnoria.friend.api.RetrofitClientSocket
import com.evnoria.friend.api.SocketHandler
import com.evnoria.friend.dialog.DialogRate
import com.evnoria.friend.dialog.DialogRules
import com.evnoria.friend.dialog.DialogSearch
import com.evnoria.friend.dialog.DialogVip
import com.evnoria.friend.model.Prefs
import com.evnoria.friend.model.ServerData
import com.evnoria.friend.model.UserChat
import com.evnoria.friend.model.VipInfo
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.nabilmh.lottieswiperefreshlayout.LottieSwipeRefreshLayout
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Main : AppCompatActivity() {

    lateinit var re_main: RecyclerView 
    lateinit var re_online: RecyclerView
    lateinit var img_setting: TextView
    lateinit var img_shop: TextView
    lateinit var img_search: TextView
    lateinit var progress: ProgressBar
    lateinit var prefs: Prefs
    lateinit var handler: Handler
    /**
     * True once SetVip has built the strip's adapter. While true, GetVip appends to array_vip and
     * calls UpdateVip instead of replacing the list. RestartVip sets it back to false.
     */
    var active_vip = false
    /**
     * Same role as active_vip, but for the chat list: SetChat sets it and RestartChat clears it.
     */
    var active_chat = false
    lateinit var swipeRefreshLayout: LottieSwipeRefreshLayout

    lateinit var array_vip: ArrayList<VipInfo>
    /**
     * Size of array_vip just before the next page is appended. UpdateVip announces the inserted
     * range from this index to the new end: 10 rows before and 8 added gives position 10, count 8.
     */
    var insert_vip: Int = 0
    lateinit var adapter_vip: VipAdapter
    lateinit var array_chat: ArrayList<UserChat>
    lateinit var adapter_chat: UserChatAdapter
    /**
     * Size of array_chat before a page is appended. UpdateChat uses it as the start of the
     * inserted range.
     */
    var insert_chat: Int = 0
    /**
     * Keeps the scroll listener from starting another request while one is in flight. It starts
     * true, so no paging happens before SetChat clears it. An empty page never resets it, so
     * paging stops until the next RestartChat and SetChat.
     */
    var isLoading_chat: Boolean = true
    /**
     * Page number sent to get_user_chat. It starts at 1, the scroll listener raises it and
     * RestartChat resets it.
     */
    var page_chat = 1

    /**
     * One timer per chat_fake step. Each stays null until its step is scheduled, and onDestroy
     * cancels any that exist.
     */
    var timer_fake1_1: Timer? = null
    var timer_fake1_2: Timer? = null
    var timer_fake2_1: Timer? = null
    var timer_fake2_2: Timer? = null

    /**
     * Set in ConnectSocket from SocketHandler. The listeners emit through it and onDestroy
     * disconnects it.
     */
    lateinit var mSocket: Socket

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs()
        prefs.Main(this)

        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        // Pull-to-refresh reloads the chat list at once and the strip 300 ms later. It hides the
        // spinner after a fixed 2000 ms, whether or not the replies have arrived.
        swipeRefreshLayout.setOnRefreshListener {
            Handler().postDelayed({
                RestartVip()
            }, 300)
            RestartChat()
            Handler().postDelayed({
                swipeRefreshLayout.isRefreshing = false
            }, 2000)
        }

        progress = findViewById(R.id.progress)
        re_main = findViewById(R.id.re_main)
        re_online = findViewById(R.id.re_online)
        img_search = findViewById(R.id.img_search)
        img_search.setOnClickListener {
            DialogSearch().SearchDialog(prefs,this)
        }

        img_setting = findViewById(R.id.img_setting)
        img_setting.setOnClickListener {
            val intent = Intent(this, Setting::class.java)
            startActivity(intent)
        }

        img_shop = findViewById(R.id.img_shop)
        img_shop.setOnClickListener {
            val intent = Intent(this, Shop::class.java)
            startActivity(intent)
        }

        array_chat = ArrayList()
        array_vip = ArrayList()
        // handler must exist before ConnectSocket, because every socket listener posts through it.
        // The two lists are created first for the same reason: an early event then loops over an
        // empty list rather than an uninitialized one.
        handler = Handler()
        ConnectSocket()
        // The chat_fake timers are scheduled only when Prefs reports no subscription.
        if (!prefs.GetSubscription()){
            TimerFakeAccount()
        }
        // On Android 13 and later the FCM token is fetched only after POST_NOTIFICATIONS is
        // granted. If the user declines, this screen never sends it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Permissions.check(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
                null,
                object : PermissionHandler() {
                    override fun onGranted() {
                        GetTokenFirebase()
                    }
                })
        } else {
            GetTokenFirebase()
        }
        // Stores a value of 0 or 1 for each id from 11 to 18 on every launch. GetUserChat and
        // GetVip use it as the online flag for ids 11 and 12 once GetOnlineFake is set.
        for (i in 11..18){
            val rand = getRandomIndex(0, 2)
            prefs.SetStartOn(i.toString(), rand)
        }
        // Opens Profile only on the first launch. The flag is written before the activity starts,
        // so it is not shown again.
        if (!prefs.GetProfileShow()){
            prefs.SetProfileShow(true)
            val intent = Intent(this, Profile::class.java)
            startActivity(intent)
        }
        // Only the strip is loaded here. The chat list is first loaded by RestartChat in onResume,
        // which runs after onCreate.
        Handler().postDelayed({
            RestartVip()
        },300)
    }

    /**
     * Asks Firebase Messaging for the registration token and passes it to SetDeviceId. On failure
     * it only logs a warning, so nothing is sent.
     */
    fun GetTokenFirebase() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("ContentValues", "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }
            val device_id = task.result
                SetDeviceId(device_id)
        })
    }

    /**
     * Random.nextInt(max) gives 0 to max-1, so the result lies from min to min+max-1. The call
     * with (0, 2) therefore yields 0 or 1.
     */
    fun getRandomIndex(min: Int, max: Int): Int {
        val rand = Random()
        return rand.nextInt(max) + min
    }
    
    /**
     * Registers every listener before connect(), so the first connect event is not missed.
     */
    fun ConnectSocket() {
        SocketHandler.setSocket()
        mSocket = SocketHandler.socket
        mSocket.on("connect", handlerConnect)
        mSocket.on("disconnect_user", handlerDisconnectUser)
        mSocket.on("connect_user", handlerConnectUser)
        mSocket.on("chat", handlerChat)
        mSocket.on("chat_fake", handlerChatFake)
        mSocket.connect()
    }

    /**
     * On each connect or reconnect, it sends the stored user id as "nickname". It is skipped while
     * the stored id is "0".
     */
    var handlerConnect = Emitter.Listener {
        handler.post {
            Log.e(App.logName, "Connect")
            if (prefs.GetUserId() != "0"){
                mSocket.emit("nickname", prefs.GetUserId())
            }
        }
    }

    /**
     * Socket callbacks arrive off the main thread, so the list and adapter changes are posted to
     * handler. The first row with a matching id in each list gets online = 0. Ids with no row are
     * ignored.
     */
    var handlerDisconnectUser = Emitter.Listener { args ->
        val data = args[0] as JSONObject
        handler.post {
            val id = data.getString("id")
            for (i in 0 until array_chat.size){
                if (array_chat[i].user_id == id){
                    array_chat[i].online = 0
                    adapter_chat.notifyItemChanged(i)
                    break
                }
            }
            for (i in 0 until array_vip.size){
                if (array_vip[i].id== id){
                    array_vip[i].online = 0
                    adapter_vip.notifyItemChanged(i)
                    break
                }
            }
        }
    }

    /**
     * Mirror of handlerDisconnectUser: it sets online = 1 on the first matching row in each list.
     */
    var handlerConnectUser = Emitter.Listener { args ->
        val data = args[0] as JSONObject
        handler.post {
            val id = data.getString("id")
            for (i in 0 until array_chat.size){
                if (array_chat[i].user_id == id){
                    array_chat[i].online = 1
                    adapter_chat.notifyItemChanged(i)
                    break
                }
            }
            for (i in 0 until array_vip.size){
                if (array_vip[i].id== id){
                    array_vip[i].online = 1
                    adapter_vip.notifyItemChanged(i)
                    break
                }
            }
        }
    }

    /**
     * "my_id" is matched against the row's user_id. That row gets its unseen count raised by one
     * and its preview text and "data" replaced, and is moved to the top. A sender with no row in
     * the list is ignored and no row is created.
     */
    var handlerChat = Emitter.Listener { args ->
        val data = args[0] as JSONObject
        handler.post {
            val id= data.getString("my_id")
            val data2= data.getString("data")
            val message= data.getString("message")
            for (i in 0 until array_chat.size){
                if (array_chat[i].user_id == id){
                    array_chat[i].unseen = array_chat[i].unseen + 1
                    array_chat[i].message = message
                    array_chat[i].data = data2
                    // The row is removed and reinserted at index 0. A row at index 3 goes to 0,
                    // and rows 0 to 2 shift down to 1 to 3.
                    array_chat.add(0, array_chat.removeAt(i))
                    adapter_chat.notifyItemMoved(i, 0)
                    adapter_chat.notifyDataSetChanged()
                    break
                }
            }
        }
    }

    /**
     * Handles the "chat_fake" event with the same steps as handlerChat.
     */
    var handlerChatFake = Emitter.Listener { args ->
        val data = args[0] as JSONObject
        handler.post {
            val id= data.getString("my_id")
            val data2= data.getString("data")
            val message= data.getString("message")
            for (i in 0 until array_chat.size){
                if (array_chat[i].user_id == id){
                    array_chat[i].unseen = array_chat[i].unseen + 1
                    array_chat[i].message = message
                    array_chat[i].data = data2
                    array_chat.add(0, array_chat.removeAt(i))
                    adapter_chat.notifyItemMoved(i, 0)
                    adapter_chat.notifyDataSetChanged()
                    break
                }
            }
        }
    }

    /**
     * Schedules the first step for id 11 after 1 minute and the first step for id 12 after 10
     * minutes, skipping any step already flagged as done in Prefs.
     */
    fun TimerFakeAccount() {
        if (!prefs.GetFake1_1()) {
            timer_fake1_1 = Timer()
            // Each timer cancels itself inside its first run, so the fixed-rate schedule fires
            // once after the delay.
            timer_fake1_1!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        timer_fake1_1!!.cancel()
                        SetChatFake(11, 1)
                    }
                }
            }, (60 * 1000).toLong(), (60 * 1000).toLong())
        }
        if (!prefs.GetFake2_1()) {
            timer_fake2_1 = Timer()
            timer_fake2_1!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        timer_fake2_1!!.cancel()
                        SetChatFake(12, 1)
                    }
                }
            }, (60 * 10 * 1000).toLong(), (60 * 10 * 1000).toLong())
        }
        else{
            // When the first step for id 12 has already succeeded on an earlier run, the chain
            // resumes at its second step.
            Fake2_2()
        }
    }

    /**
     * Second step for id 12, one minute after it is scheduled. SetChatFake calls it again after
     * step one succeeds, and it does nothing once GetFake2_2 is true.
     */
    fun Fake2_2(){
        if (!prefs.GetFake2_2()){
            timer_fake2_2 = Timer()
            timer_fake2_2!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        timer_fake2_2!!.cancel()
                        SetChatFake(12, 2)
                    }
                }
            }, (60 * 1000).toLong(), (60 * 1000).toLong())
        }
    }

    /**
     * Runs on every onResume. It starts only while Prefs has Fake1_2 set to true, and the null
     * check keeps it to one timer per activity instance, because timer_fake1_2 is never reset.
     * Success turns the flag back to false.
     */
    fun Fake1_2(){
        if (prefs.GetFake1_2() && timer_fake1_2 == null) {
            timer_fake1_2 = Timer()
            timer_fake1_2!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        timer_fake1_2!!.cancel()
                        SetChatFake(11, 3)
                    }
                }
            }, (60 * 1000).toLong(), (60 * 1000).toLong())
        }
    }

    /**
     * Asks the server for one chat_fake step for the given id and count. Only a 200 reply with
     * status true records the step in Prefs.
     */
    fun SetChatFake(id: Int, count: Int) {
        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.set_chat_fake(id.toString(), prefs.GetUserId(), count)
        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        // (12,1) records step one and schedules step two. (12,2) records step two
                        // and sets GetOnlineFake for "12". (11,1) records the first step for 11.
                        // (11,3) clears Fake1_2 and sets GetOnlineFake for "11". Other pairs
                        // change nothing.
                        if (id == 12 && count == 1) {
                            prefs.SetFake2_1(true)
                            Fake2_2()
                        } else if(id == 12 && count == 2){
                            prefs.SetFake2_2(true)
                            prefs.SetOnlineFake(true, "12")
                        }
                        else if (id == 11 && count == 1) {
                            prefs.SetFake1_1(true)
                        }
                        else if (id == 11 && count == 3) {
                            prefs.SetFake1_2(false)
                            prefs.SetOnlineFake(true, "11")
                        }
                    }
                }
            }

            // On failure only a log line is written. The Prefs flag stays false, so the next
            // TimerFakeAccount schedules the step again.
            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
            }
        })
    }

    /**
     * Fetches page page_chat of the user's conversations and turns each server item into a
     * UserChat. It then either builds the adapter or appends to it. An empty or status-false page
     * leaves the list and the loading flag unchanged.
     */
    fun GetUserChat() {
        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.get_user_chat(page_chat,prefs.GetUserId())
        call.enqueue(object : Callback<ServerData.UserChat> {
            override fun onResponse(call: Call<ServerData.UserChat>, response: Response<ServerData.UserChat>) {
                if (response.code() == 200) {
                        progress.visibility = View.GONE
                        if (response.body()!!.status == true) {
                            if (!response.body()!!.product.isEmpty()){
                                // On the first page after RestartChat, the old list is replaced,
                                // so SetChat binds a fresh adapter to the new rows only.
                                if (!active_chat){
                                    array_chat = ArrayList()
                                }
                                val data = response.body()!!.product
                                for (i in data.indices){
                                    val chat = UserChat()
                                    val id = data[i].user_id!!
                                    chat.id = data[i].id!!
                                    chat.user_id = id
                                    // For ids 11 and 12 with GetOnlineFake set, the online flag
                                    // comes from the value stored by SetStartOn (0 or 1) instead
                                    // of from the server.
                                    if (id == "11" || id == "12"){
                                        if (prefs.GetOnlineFake(id)){
                                            chat.online = prefs.GetStartOn(id)
                                        }
                                        else{
                                            chat.online =data[i].online!!
                                        }
                                    }
                                    else{
                                        chat.online =data[i].online!!
                                    }
                                    // Every copied field uses !!, so a null in any of these fields
                                    // of an item throws.
                                    chat.vip = data[i].vip!!
                                    chat.username = data[i].username!!
                                    chat.pic = data[i].profile!!
                                    chat.message = data[i].message!!
                                    chat.data = data[i].data!!
                                    chat.unseen = data[i].unseen!!
                                    chat.type = data[i].type!!
                                    chat.room = data[i].room!!
                                    array_chat.add(chat)
                                }
                                // The page is appended to an existing adapter, or the first page
                                // builds the list.
                                if (active_chat){
                                    UpdateChat()
                                }
                                else{
                                    SetChat()
                                }
                            }
                        }
                } else {
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                }
            }

            override fun onFailure(call: Call<ServerData.UserChat>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
            }

        })
    }

    /**
     * Binds a new vertical adapter to array_chat and replaces any older scroll listener, so only
     * one pager is active. Clearing isLoading_chat last enables paging only after the adapter
     * exists.
     */
    fun SetChat(){

        var layoutManager = LinearLayoutManager(this@Main)
        re_main.layoutManager = layoutManager
        adapter_chat =  UserChatAdapter(this,array_chat)
        re_main.adapter = adapter_chat
        re_main.smoothScrollBy(0, 1)
        re_main.smoothScrollBy(0, -1)

        re_main.clearOnScrollListeners()
        re_main.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                // The next page is requested when about five rows remain below the visible ones.
                // With 20 rows, 8 visible and the first visible at 7: 20-8=12 and 7+5=12, so it
                // loads.
                if (!isLoading_chat && totalItemCount - visibleItemCount <= firstVisibleItem + 5) {
                    insert_chat = array_chat.size
                    isLoading_chat = true
                    page_chat ++
                    GetUserChat()
                }
            }
        })
        isLoading_chat = false
        active_chat = true
    }

    /**
     * Resets the paging state so the next GetUserChat reply replaces array_chat and goes through
     * SetChat. isLoading_chat stays true until then, so scrolling cannot start a second request.
     */
    fun RestartChat(){
        active_chat = false
        page_chat = 1
        isLoading_chat = true
        insert_chat = 0
        GetUserChat()
    }

    /**
     * Announces only the appended rows, from insert_chat to the end, and then re-enables paging.
     */
    fun UpdateChat(){
        adapter_chat.notifyItemRangeInserted(insert_chat,array_chat.size - insert_chat)
        isLoading_chat = false
    }

    /**
     * Fetches page page_vip of the strip. The first reply replaces the list through SetVip, and
     * later ones append through UpdateVip. An empty page leaves isLoading_vip true.
     */
    fun GetVip(){
        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.get_vip(page_vip)
        call.enqueue(object : Callback<ServerData.Vip> {
            override fun onResponse(call: Call<ServerData.Vip>, response: Response<ServerData.Vip>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        if (!response.body()!!.product.isEmpty()){
                            if (!active_vip){
                                array_vip = ArrayList()
                            }
                            val data = response.body()!!.product
                            for (i in data.indices){
                                val id = data[i].id!!
                                // Ids 11 and 12 are added only when Prefs reports no subscription.
                                // For subscribers those items are dropped, so a page can add fewer
                                // rows than it returned.
                                if (id == "11" || id == "12"){
                                    if(!prefs.GetSubscription()){
                                        val vip = VipInfo()
                                        vip.id  = id
                                        if (prefs.GetOnlineFake(id)){
                                            vip.online = prefs.GetStartOn(id)
                                        }
                                        else{
                                            vip.online =data[i].online!!
                                        }
                                        vip.username = data[i].username!!
                                        vip.pic = data[i].profile!!
                                        array_vip.add(vip)
                                    }
                                }
                                else{
                                    val vip = VipInfo()
                                    vip.id  = id
                                    vip.online = data[i].online!!
                                    vip.username = data[i].username!!
                                    vip.pic = data[i].profile!!
                                    array_vip.add(vip)
                                }
                            }
                            if (active_vip){
                                UpdateVip()
                            }
                            else{
                                SetVip()
                            }
                        }
                    }
                } else {
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                }
            }

            override fun onFailure(call: Call<ServerData.Vip>, t: Throwable) {
                Log.e(App.logName , t.toString())
                App.ShowToastError(getString(R.string.internet))
            }

        })
    }

    /**
     * Binds a horizontal adapter to array_vip. Subscribers get a scroll listener that pages with
     * the same five-row rule as the chat list.
     */
    fun SetVip(){

        var layoutManager = LinearLayoutManager(
            this@Main,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        re_online.layoutManager = layoutManager
        adapter_vip =  VipAdapter(this,array_vip)
        re_online.adapter = adapter_vip
        re_online.smoothScrollBy(0, 1)
        re_online.smoothScrollBy(0, -1)
        re_online.clearOnScrollListeners()
        // Only subscribers can page the strip. Others see just the first page, and its last row is
        // flagged vip.
        if (prefs.GetSubscription()){
            re_online.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    if (!isLoading_vip && totalItemCount - visibleItemCount <= firstVisibleItem + 5) {
                        insert_vip = array_vip.size
                        isLoading_vip = true
                        page_vip ++
                        GetVip()
                    }
                }
            })
        }
        else{
            // Without a subscription every returned item is added, and GetVip calls SetVip only
            // for a non-empty page, so the list has a last row here.
            array_vip[array_vip.size-1].vip = true
            adapter_vip.notifyItemChanged(array_vip.size-1)
        }
        isLoading_vip  = false
        active_vip = true
    }

    /**
     * Opens DialogVip with this screen's Prefs and the vip_list string.
     */
    fun Vip(){
        val dialog = DialogVip()
        dialog.VipDialog(prefs,this,getString(R.string.vip_list))
    }

    /**
     * These properties are declared below the methods that use them but are initialized with the
     * instance, before any method runs.
     */
    var isLoading_vip: Boolean = true
    var page_vip = 1

    /**
     * Same reset as RestartChat, applied to the strip.
     */
    fun RestartVip(){
        active_vip = false
        page_vip = 1
        isLoading_vip = true
        insert_vip = 0
        GetVip()
    }

    /**
     * Announces the rows appended since insert_vip and re-enables paging.
     */
    fun UpdateVip(){
        adapter_vip.notifyItemRangeInserted(insert_vip,array_vip.size - insert_vip)
        isLoading_vip = false
    }

    /**
     * Sends the stored token and a push flag (1 when GetPushNew is true, else 0), then stores the
     * subscription state and sets App.sub180 from the reply.
     */
    fun GetSubscription(){
        var push = 0
        if (prefs.GetPushNew()){
            push = 1
        }
        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.get_subscription(prefs.GetToken(),push)
        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        // An empty string means no subscription. Otherwise the first
                        // space-separated token is read as an integer: "45 …" gives 45 > 31, so
                        // sub180 is true, and "30 …" gives false. A first token that is not a
                        // number makes toInt throw.
                        if (response.body()!!.subscription == ""){
                            prefs.SetSubscription(false)
                            App.sub180 = false
                        }
                        else{
                            prefs.SetSubscription(true)
                            val date = response.body()!!.subscription!!
                            val _data = date.split(" ")
                            if (_data[0].toInt() > 31){
                                App.sub180 = true
                            }
                            else{
                                App.sub180 = false
                            }
                        }
                    }
                }
                else{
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
     * Builds the per-conversation menu. Each option hides the menu with a fade and then starts its
     * request. id identifies the other user, while room and type are passed on to the delete and
     * clear calls.
     */
    fun DialogMenu(id: String,room: String,type: String){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_menu_main)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val re_menu: RelativeLayout = dialog.findViewById(R.id.re_menu)
        // Kept invisible until ShowMenu at the end reveals it with a fade.
        re_menu.visibility = View.INVISIBLE

        val li_see_profile: LinearLayout = dialog.findViewById(R.id.li_see_profile)
        li_see_profile.setOnClickListener {
               prefs.HideMenu(re_menu,dialog,"fade")
            val intent = Intent(this, ProfileUser::class.java)
            intent.putExtra("id",id)
            startActivity(intent)
        }

        val li_bell_slash: LinearLayout = dialog.findViewById(R.id.li_bell_slash)
        li_bell_slash.setOnClickListener {
            prefs.HideMenu(re_menu,dialog,"fade")
            UpdatePushChat(id)
        }

        val li_user_slash: LinearLayout = dialog.findViewById(R.id.li_user_slash)
        li_user_slash.setOnClickListener {
            SetBlock(id)
            prefs.HideMenu(re_menu,dialog,"fade")
        }

        val li_location: LinearLayout = dialog.findViewById(R.id.li_location)
        li_location.setOnClickListener {
            prefs.HideMenu(re_menu,dialog,"fade")
            Report(id,room)
        }

        val li_trash_check: LinearLayout = dialog.findViewById(R.id.li_trash_check)
        li_trash_check.setOnClickListener {
            prefs.HideMenu(re_menu,dialog,"fade")
            DeleteChat(room,type,id)
        }

        val li_trash_clock: LinearLayout = dialog.findViewById(R.id.li_trash_clock)
        li_trash_clock.setOnClickListener {
            prefs.HideMenu(re_menu,dialog,"fade")
            TrashClock(room,type,id)
        }

        // Every key event is reported as handled, so the dialog's default back handling never
        // runs. Only a back key release hides the menu, through HideMenu.
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                prefs.HideMenu(re_menu,dialog as Dialog,"fade")
            }
            true
        }

        prefs.ShowMenu(re_menu,"fade")
        // The window takes the full screen width in pixels, and its height wraps the content.
        val win = resources.displayMetrics
        val widthLcl: Int = win.widthPixels
        dialog.window?.setLayout(widthLcl, LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Sends a block request for the given user. Any 200 reply shows the body's message as a
     * success toast, without checking status.
     */
    fun SetBlock(id: String) {
        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.set_block(prefs.GetUserId(),id)
        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {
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

        })
    }

    /**
     * Clears the conversation history on the server. On success the matching row stays in the
     * list, with empty preview text and data and zero unseen.
     */
    fun TrashClock(room: String,type: String,id: String) {
        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.delete_history(room,type)
        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        for (i in 0 until array_chat.size){
                            if (array_chat[i].user_id == id){
                                array_chat[i].message = ""
                                array_chat[i].data = ""
                                array_chat[i].unseen = 0
                                adapter_chat.notifyItemChanged(i)
                                break
                            }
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
     * Deletes the conversation on the server. On success the first row whose user_id matches is
     * removed from array_chat and the adapter.
     */
    fun DeleteChat(room: String,type: String,id: String) {
        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.delete_chat(room,type)
        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {

                        for (i in 0 until array_chat.size){
                            if (array_chat[i].user_id == id){
                                array_chat.removeAt(i)
                                adapter_chat.notifyItemRemoved(i)
                                adapter_chat.notifyDataSetChanged()
                                break
                            }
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
     * Reports the user in the given room. The body's message is shown as a success or error toast,
     * chosen by status.
     */
    fun Report(id: String,room: String) {
        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.report(prefs.GetUserId(),id,room)
        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        App.ShowToastSuccess(response.body()!!.message.toString())
                    }
                    else{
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

        })
    }

    /**
     * Sends the request named update_push_chat for the given user and toasts the body's message on
     * a 200 reply. Other codes show nothing.
     */
    fun UpdatePushChat(id: String){
        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.update_push_chat(prefs.GetUserId(),id)
        call.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        App.ShowToastSuccess(response.body()!!.message.toString())
                    }
                    else{
                        App.ShowToastError(response.body()!!.message.toString())
                    }
                }
            }
            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
            }

        })
    }

    /**
     * Reloads the chat list each time the screen returns. It refreshes the subscription 500 ms
     * later and may schedule the Fake1_2 step. The rules dialog is shown once, and only after the
     * profile flag is set.
     */
    override fun onResume() {
        super.onResume()
        RestartChat()
        Handler().postDelayed({
            GetSubscription()
        },500)
        Fake1_2()
        if (prefs.GetProfileShow()){
            if (!prefs.GetRules()){
                prefs.SetRules(true)
                val dialog = DialogRules()
                dialog.RulesDialog(prefs,this)
            }
        }
    }

  /**
   * Disconnects the socket and cancels whichever of the four timers were created. The null-safe
   * call skips steps that were never scheduled.
   */
  override fun onDestroy() {
      mSocket.disconnect()
      for (timer in listOf(timer_fake1_1, timer_fake1_2, timer_fake2_1, timer_fake2_2)) timer?.cancel()
      super.onDestroy()
  }

  /**
   * Back closes the screen only once GetRate is true. Until then it opens the rating dialog
   * instead.
   */
  override fun onBackPressed() {
      if (prefs.GetRate()){
          finish()
      }
      else{
          DialogRate().RateDialog(prefs,this)
      }
  }

    /**
     * Wraps the base context with ViewPump so view inflation passes through its interceptors. A
     * null context makes the !! throw.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    companion object{
        /**
         * Reads "token" straight from the "Prefs" shared preferences and sends it with the FCM
         * device id. Both callbacks are empty, so the result and any failure are ignored. It lives
         * in the companion object so it can be called without a Main instance.
         */
        fun SetDeviceId(device_id: String) {
            val pref = App.context.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
            val token = pref.getString("token", "")
            val retrofit = RetrofitClientSocket.getRetrofitInstance()
            val apiInterface = retrofit.create(ApiInterface::class.java)
            val call = apiInterface.set_device_id(token,device_id)
            call.enqueue(object : Callback<ServerData.Message> {
                override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                }
                override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                }
            })
        }
    }
}
