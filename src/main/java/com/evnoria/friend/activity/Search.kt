/*
 * Shows a paged list of users loaded from the server for a search kind given in the launching
 * intent, plus a separate name search whose results take the main list's place. onCreate copies
 * the intent filters into fields, wires the views and calls GetSearch for page 1. On the first
 * success SetSearch builds the adapter, adds the infinite-scroll listener and sets active, so
 * later pages go through UpdateSearch instead. page, isLoading, insert and active are shared by
 * the scroll listener and the network callbacks, and they keep scroll paging to one request at a
 * time. SearchName fills its own list and RecyclerView and switches visibility between the two
 * lists, while SendChat asks for a chat room and opens Chat.
 */
package com.evnoria.friend.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnoria.friend.App
import com.evnoria.friend.R
import com.evnoria.friend.adapter.UserSearchAdapter
import com.evnoria.friend.api.ApiInterface
import com.evnoria.friend.api.RetrofitClientSocket
import com.evnoria.friend.model.Prefs
import com.evnoria.friend.model.ServerData
import com.evnoria.friend.model.UserSearch
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class Search : AppCompatActivity() {
    lateinit var prefs: Prefs
    lateinit var img_back: ImageView
    lateinit var txt_title: TextView
    lateinit var txt_search: TextView
    lateinit var array_search: ArrayList<UserSearch>
    lateinit var adapter_search: UserSearchAdapter
    lateinit var re_main: RecyclerView
    /**
     * False until SetSearch has built the adapter. It decides whether a page response starts a new
     * array_search and calls SetSearch, or appends to it and calls UpdateSearch.
     */
    var active: Boolean = false
    /**
     * Index where the rows of the next page will start. It is recorded just before a page is
     * requested and read by UpdateSearch.
     */
    var insert: Int = 0
    /**
     * Starts true so the scroll listener requests nothing before the first page is shown. It is
     * set true when a page is requested and false once that page is shown or fails.
     */
    var isLoading = true
    /**
     * Page number sent to get_search, starting at 1. The scroll listener raises it before each
     * extra request and PageFailed lowers it again.
     */
    var page: Int = 1
    /**
     * Read from the intent's "type" extra and sent unchanged with both searches. "order", "city"
     * and "nazdik" also decide which filters below are filled.
     */
    var type: String = ""
    lateinit var edt_search : EditText
    lateinit var array_search_name: ArrayList<UserSearch>
    lateinit var adapter_search_name: UserSearchAdapter
    lateinit var re_search: RecyclerView
    /**
     * Default age range, replaced only when type is "order".
     */
    var age_start: Int = 15
    var age_end: Int = 99
    var city: String = ""
    var gender: String = ""
    /**
     * False while a SendChat request is pending, which drops repeated calls until the reply or
     * failure.
     */
    var sendMessage = true

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        prefs = Prefs()
        prefs.Main(this)

        val bundle = intent.extras!!
        // Only the literal kinds compared below change the filters. Any other value keeps ages 15
        // to 99 and empty city and gender.
        type = bundle.getString("type").toString()

        // "order" takes explicit filters from the caller, while "city" and "nazdik" take only the
        // city saved in Prefs.
        if (type == "order") {
            age_start = bundle.getInt("age_start")
            age_end = bundle.getInt("age_end")
            city = bundle.getString("city").toString().trim()
            gender = bundle.getString("gender").toString().trim()

        } else if (type == "city" || type == "nazdik") {
            city = prefs.GetCity().toString()
        }

        txt_search = findViewById(R.id.txt_search)
        // Hidden until the edit text holds more than two characters (see onTextChanged).
        txt_search.visibility = View.INVISIBLE
        txt_search.setOnClickListener {
            SearchName()
        }


        re_main = findViewById(R.id.re_main)
        re_search = findViewById(R.id.re_search)

        // Stays hidden until a name search returns at least one user.
        re_search.visibility = View.INVISIBLE
        txt_title = findViewById(R.id.txt_title)
        txt_title.text = bundle.getString("title").toString()
        img_back = findViewById(R.id.img_back)
        img_back.setOnClickListener { finish() }

        edt_search = findViewById(R.id.edt_search)
        // The keyboard's search action runs the same name search as txt_search. Returning true
        // consumes it, and any other action returns false so default handling goes on.
        edt_search.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                SearchName()
                return@setOnEditorActionListener true
            }
            false
        }
        edt_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // For example, "abc" only shows the search button, without searching and without
                // changing either list. Cutting back to "ab" hides the button and brings the main
                // list back in place of the name results.
                if (edt_search.length() > 2) {
                    txt_search.visibility = View.VISIBLE

                } else {
                    re_main.visibility = View.VISIBLE
                    re_search.visibility = View.INVISIBLE
                    txt_search.visibility = View.INVISIBLE
                }
            }

            override fun afterTextChanged(s: Editable) {


            }
        })

        // Requests the first page with page 1 while isLoading is still true.
        GetSearch()
    }

    /**
     * Requests one page with the current page and filters. A 200 reply with status true and a
     * non-empty product list is filtered into array_search and shown. A non-200 reply, status not
     * true, or a network failure goes to PageFailed. An empty product list does nothing, so after
     * a later page isLoading stays true and the scroll listener asks for no more pages.
     */
    fun GetSearch() {
        val retrofit: Retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface: ApiInterface = retrofit.create(ApiInterface::class.java)
        val call: Call<ServerData.UserSearch> = apiInterface.get_search(page, type, age_start,
                age_end, city, gender)

        call.enqueue(object : Callback<ServerData.UserSearch> {
            override fun onResponse(call: Call<ServerData.UserSearch>, response: Response<ServerData.UserSearch>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        if (response.body()!!.product.isNotEmpty()) {
                            // The first page starts a new list. Later pages append to the list the
                            // adapter already holds.
                            if (!active) {
                                array_search = arrayListOf()
                            }

                            val data: List<ServerData.ProductUserSearch> = response.body()!!.product

                            for (i in data.indices) {
                                val id: String = data[i].id!!
                                // The stored user's own id is always skipped.
                                if (id != prefs.GetUserId())
                                    // With GetSubscription true, ids "11" and "12" are left out
                                    // entirely. Otherwise they are kept like any other row.
                                    if (prefs.GetSubscription()) {
                                        if (id != "11" && id != "12") {
                                            val model = UserSearch()
                                            model.id = id
                                            model.online = data[i].online
                                            model.username = data[i].username!!
                                            model.pic = data[i].profile!!
                                            model.age = data[i].age!!
                                            model.city = data[i].city!!
                                            array_search.add(model)
                                        }
                                    } else {
                                        val model = UserSearch()
                                        model.id = id
                                        // ids 11 and 12 may show a locally stored online state
                                        if (id != "11" && id != "12") {
                                            model.online = data[i].online
                                        } else {
                                            if (prefs.GetOnlineFake(id)) {
                                                model.online = prefs.GetStartOn(id)
                                            } else {
                                                model.online = data[i].online
                                            }
                                        }

                                        model.username = data[i].username!!
                                        model.pic = data[i].profile!!
                                        model.age = data[i].age!!
                                        model.city = data[i].city!!
                                        array_search.add(model)
                                    }

                            }

                            // active is set only by SetSearch, so exactly the first page that
                            // returns users builds the adapter.
                            if (active) {
                                UpdateSearch()
                            } else {
                                SetSearch()
                            }
                        }
                    } else {
                        PageFailed()
                    }
                } else {
                    // Both the HTTP message and the status code are logged before the toast, and
                    // PageFailed rolls the page back.
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                    PageFailed()
                }
            }

            override fun onFailure(call: Call<ServerData.UserSearch>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
                PageFailed()
            }

        })
    }

    /**
     * Called once, for the first page that returns users. It binds re_main to array_search, which
     * later pages extend in place.
     */
    fun SetSearch() {
        val layoutManager = LinearLayoutManager(this)
        re_main.layoutManager = layoutManager

        adapter_search = UserSearchAdapter(this, array_search)
        re_main.adapter = adapter_search
        re_main.smoothScrollBy(0, 1)
        re_main.smoothScrollBy(0, -1)

        re_main.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

                // The !isLoading check blocks a second request while one is pending, even though
                // onScrolled fires many times.
                if (!isLoading) {
                    // Loads when five or fewer rows remain below the visible ones. With 20 items,
                    // 8 visible and the first at 7, 20-8=12 <= 12 triggers. With the first at 6,
                    // 12 <= 11 does not.
                    if (totalItemCount - visibleItemCount <= firstVisibleItem + 5) {


                        // The current size marks where the appended rows will begin for
                        // notifyItemRangeInserted.
                        insert = array_search.size
                        isLoading = true
                        page += 1
                        GetSearch()

                    }
                }
            }

        })
        // Setting active here makes the next GetSearch response append and call UpdateSearch
        // instead of rebuilding the list.
        isLoading = false
        active = true
    }

    fun UpdateSearch() {

        // With insert 20 and array_search grown to 35, this notifies 15 new rows starting at
        // position 20.
        adapter_search.notifyItemRangeInserted(insert, array_search.size - insert)
        isLoading = false
    }

    /** A failed later page is asked for again on the next scroll. */
    fun PageFailed() {
        // Before the first page is shown, active is false, so nothing is rolled back and isLoading
        // stays true. If a later page 3 fails, page goes back to 2 and the next scroll asks for 3
        // again.
        if (active) {
            page -= 1
            isLoading = false
        }
    }

    fun SearchName() {
        // The main list is hidden before the request. An empty result shows it again in place of
        // the name results.
        re_main.visibility = View.INVISIBLE

        val retrofit: Retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface: ApiInterface = retrofit.create(ApiInterface::class.java)
        // The typed text is sent with the same type and filters as the paged search. There is no
        // paging here, so every successful reply replaces the earlier name results.
        val call: Call<ServerData.UserSearch> = apiInterface.get_search_user(edt_search.text.toString(), type,
                age_start, age_end, city, gender)

        call.enqueue(object : Callback<ServerData.UserSearch> {
            override fun onResponse(call: Call<ServerData.UserSearch>, response: Response<ServerData.UserSearch>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        if (response.body()!!.product.isNotEmpty()) {
                            // A new list for each search, so earlier name results do not pile up.
                            array_search_name = arrayListOf()

                            val data: List<ServerData.ProductUserSearch> = response.body()!!.product
                            for (i in data.indices) {
                                val id: String = data[i].id!!
                                // Rows are filtered exactly as in GetSearch: the own id is
                                // dropped, and ids "11" and "12" are either dropped under a
                                // subscription or given a Prefs-based online value.
                                if (id != prefs.GetUserId())
                                    if (prefs.GetSubscription()) {
                                        if (id != "11" && id != "12") {
                                            val model = UserSearch()
                                            model.id = id
                                            model.online = data[i].online
                                            model.username = data[i].username!!
                                            model.pic = data[i].profile!!
                                            model.age = data[i].age!!
                                            model.city = data[i].city!!
                                            array_search_name.add(model)
                                        }
                                    } else {
                                        val model = UserSearch()
                                        model.id = id
                                        if (id != "11" && id != "12") {
                                            model.online = data[i].online
                                        } else {
                                            if (prefs.GetOnlineFake(id)) {
                                                model.online = prefs.GetStartOn(id)
                                            } else {
                                                model.online = data[i].online
                                            }
                                        }
                                        model.username = data[i].username!!
                                        model.pic = data[i].profile!!
                                        model.age = data[i].age!!
                                        model.city = data[i].city!!
                                        array_search_name.add(model)
                                    }

                            }

                            // A new layout manager and adapter are made for each name search
                            // rather than refreshing the old one.
                            val layoutManager = LinearLayoutManager(this@Search)
                            re_search.layoutManager = layoutManager

                            adapter_search_name = UserSearchAdapter(this@Search, array_search_name)
                            re_search.adapter = adapter_search_name
                            re_search.smoothScrollBy(0, 1)
                            re_search.smoothScrollBy(0, -1)

                            re_main.visibility = View.INVISIBLE
                            re_search.visibility = View.VISIBLE
                        } else {
                            // No matching users brings the paged list back.
                            re_main.visibility = View.VISIBLE
                            re_search.visibility = View.INVISIBLE
                        }
                    }
                } else {
                    // Unlike GetSearch, errors here leave paging state alone and only log and
                    // toast.
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                }
            }

            override fun onFailure(call: Call<ServerData.UserSearch>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
            }

        })
    }

    /**
     * Asks set_chat for a room between the stored user and id, then opens Chat with id, room and
     * type extras. Calls for the user's own id, or calls made while sendMessage is false, do
     * nothing. sendMessage is reset on each reply and on failure.
     */
    fun SendChat(id: String) {
        if (id != prefs.GetUserId() && sendMessage) {
            sendMessage = false
            val retrofit: Retrofit = RetrofitClientSocket.getRetrofitInstance()
            val apiInterface: ApiInterface = retrofit.create(ApiInterface::class.java)
            val call: Call<ServerData.Message> = apiInterface.set_chat(prefs.GetUserId(), id)

            call.enqueue(object : Callback<ServerData.Message> {
                override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                    if (response.code() == 200) {
                        // Reset before the body is read, so a refused chat still allows the next
                        // attempt.
                        sendMessage = true
                        if (response.body()!!.status == true) {
                            val intent = Intent(this@Search, Chat::class.java)
                            intent.putExtra("id", id)
                            intent.putExtra("room", response.body()!!.room)
                            intent.putExtra("type", response.body()!!.type)
                            startActivity(intent)

                        } else {
                            // A reply with status not true shows the server's message instead of
                            // opening Chat.
                            App.ShowToastError(response.body()!!.message.toString())

                        }
                    } else {
                        sendMessage = true
                        Log.e(App.logName, response.message())
                        Log.e(App.logName, response.code().toString())
                        App.ShowToastError(response.message())
                    }
                }

                override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                    Log.e(App.logName, t.toString())
                    App.ShowToastError(getString(R.string.internet))
                    sendMessage = true
                }
            })
        }
    }

    /**
     * Wraps the base context with ViewPump so that views this activity inflates pass through
     * ViewPump.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
