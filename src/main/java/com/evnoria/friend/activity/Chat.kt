/*
 * Chat keeps an ArrayList of ChatType items shared with ChatTypeAdapter; index 0 is the newest
 * message and is drawn at the bottom by a reversed LinearLayoutManager. Pages from get_chat are
 * appended at the end of the list. Live socket "chat" messages and the user's own messages are
 * inserted at index 0. The adapter calls back into public methods such as UpdateItem, RemoveItem,
 * EditChat, ReplayChat and PermissionsSdCard, which find rows by message id through Position.
 * Downloads run on OkHttp threads and touch views only through handler.post, and SetTarikh
 * recomputes date headers after every insert or removal.
 */
package com.evnoria.friend.activity

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnoria.friend.App
import com.evnoria.friend.R
import com.evnoria.friend.adapter.ChatTypeAdapter
import com.evnoria.friend.api.ApiInterface
import com.evnoria.friend.api.RetrofitClientSocket
import com.evnoria.friend.api.SocketHandler
import com.evnoria.friend.dialog.DialogImage
import com.evnoria.friend.dialog.DialogVideo
import com.evnoria.friend.model.ChatType
import com.evnoria.friend.model.Prefs
import com.evnoria.friend.model.ServerData
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.gson.Gson
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.socket.emitter.Emitter
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One conversation, opened with the extras id (the other user), room and type. The list runs
 * newest first from the bottom, so older pages are appended as the user scrolls up.
 */
class Chat : AppCompatActivity() {

    lateinit var prefs: Prefs
    lateinit var re_main: RecyclerView
    lateinit var edt_chat: EditText
    lateinit var li_replay: LinearLayout
    lateinit var txt_replay: TextView
    lateinit var array_chat: ArrayList<ChatType>
    lateinit var adapter_chat: ChatTypeAdapter
    lateinit var handler: Handler

    /**
     * id is the other user, written as user_id on own items; room is sent with page requests and
     * filters socket messages.
     */
    var id = "0"
    var room = ""
    var type = ""
    /**
     * isLoading starts true, so scrolling cannot request page 2 before page 1 arrives. It becomes
     * false only after a non-empty page, so an empty page or an error stops further paging.
     */
    var page = 1
    var isLoading = true
    /**
     * When non-empty, the next SendChat edits the item with this id instead of adding a new one.
     */
    var edit_id = ""
    /**
     * "0" and empty strings mean no reply; AddItem copies these three values into each own item,
     * then CloseReplay resets them.
     */
    var replay_id = "0"
    var replay_title = ""
    var replay_message = ""
    /**
     * Each item gets its own downloadId from this counter. downloadId is the key of downloads, so
     * a row keeps the same key however often the adapter rebinds it.
     */
    var download_count = 0
    /**
     * An entry exists while its download runs; Download refuses a second start under the same key,
     * and onDestroy cancels every entry.
     */
    val downloads = HashMap<Int, okhttp3.Call>()

    /**
     * registerForActivityResult has to be called before the activity is started, which is why this
     * is a field initializer.
     */
    val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) SendFile(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        prefs = Prefs()
        prefs.Main(this)
        // Created in onCreate on the main thread, so it posts to the main looper; socket and
        // OkHttp callbacks reach the views through it.
        handler = Handler()

        // The extras are required; a missing key becomes the string "null" through toString().
        val bundle = intent.extras!!
        id = bundle.getString("id").toString()
        room = bundle.getString("room").toString()
        type = bundle.getString("type").toString()

        findViewById<ImageView>(R.id.img_back).setOnClickListener { finish() }
        edt_chat = findViewById(R.id.edt_chat)
        findViewById<ImageView>(R.id.img_send).setOnClickListener { SendChat() }
        findViewById<ImageView>(R.id.img_attach).setOnClickListener { pickFile.launch("*/*") }
        li_replay = findViewById(R.id.li_replay_bar)
        txt_replay = findViewById(R.id.txt_replay_bar)
        findViewById<ImageView>(R.id.img_close_replay).setOnClickListener { CloseReplay() }

        array_chat = ArrayList()
        adapter_chat = ChatTypeAdapter(this, array_chat)
        // reverseLayout true puts position 0 at the bottom of the screen, so the newest item sits
        // there.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        re_main = findViewById(R.id.re_main)
        re_main.layoutManager = layoutManager
        re_main.adapter = adapter_chat
        re_main.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                // Loads the next page once the bottom visible row is within 5 positions of the
                // oldest loaded item. For example, with 40 items and 10 visible, 30 <= 25 + 5 is
                // true when firstVisibleItem reaches 25.
                if (!isLoading && totalItemCount - visibleItemCount <= firstVisibleItem + 5) {
                    isLoading = true
                    page++
                    GetChat()
                }
            }
        })

        // The listener is registered before the first page loads and is removed in onDestroy.
        SocketHandler.socket.on("chat", handlerChat)
        GetChat()
    }

    fun GetChat() {
        val retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call = apiInterface.get_chat(page, room, type)
        call.enqueue(object : Callback<ServerData.ChatType> {
            override fun onResponse(call: Call<ServerData.ChatType>, response: Response<ServerData.ChatType>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true && !response.body()!!.product.isEmpty()) {
                        // Older items are appended after the current ones. With 20 items loaded
                        // and a page of 20, this notifies the range from 20 with a count of 20.
                        val insert = array_chat.size
                        for (item in response.body()!!.product) {
                            array_chat.add(NewItem(item, ""))
                        }
                        adapter_chat.notifyItemRangeInserted(insert, array_chat.size - insert)
                        SetTarikh()
                        isLoading = false
                    }
                } else {
                    // isLoading is not reset here, so after an HTTP error the scroll listener asks
                    // for no more pages.
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                }
            }

            override fun onFailure(call: Call<ServerData.ChatType>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
            }
        })
    }

    /** Builds a list item; its view follows the sender and the kind of file it carries. */
    fun NewItem(item: ServerData.ProductChatType, type: String): ChatType {
        val chat = ChatType()
        chat.id = item.id
        chat.my_id = item.my_id
        chat.user_id = item.user_id
        chat.room = room
        chat.message = item.message
        chat.file_name = item.file_name
        chat.gallery = item.gallery
        chat.seen = item.seen
        chat.type = type
        chat.data = item.data
        chat.time = item.time
        chat.id_replay = item.id_replay
        chat.title_replay = item.title_replay
        chat.message_replay = item.message_replay
        // The pre-increment gives the first item downloadId 1.
        chat.downloadId = ++download_count
        val mine = item.my_id == prefs.GetUserId()
        // An empty file_name gives a text row; a file that GetType reports as "image" gives an
        // image row; any other file gives a file row. Each kind has its own variant for the user's
        // own side.
        chat.viewId = when {
            item.file_name == "" -> if (mine) VIEW_My else VIEW_Friend
            adapter_chat.GetType(item.file_name) == "image" -> if (mine) VIEW_Image_My else VIEW_Image_User
            else -> if (mine) VIEW_File_My else VIEW_File_Friend
        }
        return chat
    }

    /** A date header shows above the first (oldest) item of each day. */
    fun SetTarikh() {
        for (i in array_chat.indices) {
            // The list runs newest first, so i + 1 is the older neighbour. A header shows when
            // that neighbour's data differs or when i is the oldest loaded item; for two items of
            // day B above one of day A, the flags are false, true, true.
            val tarikh = i == array_chat.size - 1 || array_chat[i + 1].data != array_chat[i].data
            // Only rows whose flag actually changes are rebound.
            if (array_chat[i].tarikh != tarikh) {
                array_chat[i].tarikh = tarikh
                adapter_chat.notifyItemChanged(i)
            }
        }
    }

    /** Adds an own item at the bottom; the adapter sends it when it binds it. */
    fun AddItem(message: String, file_name: String) {
        val now = Date()
        val item = ServerData.ProductChatType()
        // Temporary id between 100000000 and 999999999, from nextInt(900000000) giving 0 to
        // 899999999; UpdateItem later replaces it with the server's id.
        item.id = (100000000 + Random().nextInt(900000000)).toString()
        item.my_id = prefs.GetUserId()
        item.user_id = id
        item.message = message
        item.file_name = file_name
        // Locale.US keeps Latin digits whatever the device locale; SetTarikh compares this string
        // with the neighbouring items' data.
        item.data = SimpleDateFormat("yyyy/MM/dd", Locale.US).format(now)
        item.time = SimpleDateFormat("HH:mm", Locale.US).format(now)
        item.id_replay = replay_id
        item.title_replay = replay_title
        item.message_replay = replay_message
        Insert(NewItem(item, "send"))
        CloseReplay()
        if (id == "11" && !prefs.GetOnlineFake("11")) prefs.SetFake1_2(true)
    }

    /** Puts a new item at the bottom of the list and shows it. */
    fun Insert(chat: ChatType) {
        // Index 0 is the bottom row, and scrollToPosition(0) brings the new item into view.
        array_chat.add(0, chat)
        adapter_chat.notifyItemInserted(0)
        SetTarikh()
        re_main.scrollToPosition(0)
    }

    fun SendChat() {
        val message = edt_chat.text.toString().trim()
        if (message == "") return
        edt_chat.setText("")
        // If the edited item is no longer in the list, Position returns -1 and the typed text is
        // dropped. The "edit" type tells the adapter what to do when it binds the row.
        if (edit_id != "") {
            val i = Position(edit_id)
            edit_id = ""
            if (i >= 0) {
                array_chat[i].message = message
                array_chat[i].type = "edit"
                adapter_chat.notifyItemChanged(i)
            }
        } else {
            AddItem(message, "")
        }
    }

    /** Copies a picked image or file into App.path and adds it; the adapter uploads it. */
    fun SendFile(uri: Uri) {
        // The last path segment is a fallback name; it is replaced by the provider's display name
        // when the query returns one.
        var name = uri.lastPathSegment.toString()
        contentResolver.query(uri, null, null, null, null)?.use {
            val column = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (it.moveToFirst() && column >= 0) name = it.getString(column)
        }
        // The millisecond prefix keeps copies apart, and every character other than word
        // characters, dot and hyphen becomes "_", so "my photo (1).jpg" is stored as
        // "<millis>_my_photo__1_.jpg".
        val file = File(App.path + System.currentTimeMillis() + "_" + name.replace(Regex("[^\\w.-]"), "_"))
        try {
            File(App.path).mkdirs()
            contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: IOException) {
            Log.e(App.logName, e.toString())
            return
        }
        // The message shows the readable name, and file_name holds the full local path of the
        // copy.
        AddItem(name, file.path)
    }

    /**
     * Socket callbacks arrive off the main thread. Parsing happens here, and the list change is
     * posted to the main thread; messages for another room are ignored.
     */
    var handlerChat = Emitter.Listener { args ->
        val item = Gson().fromJson(args[0].toString(), ServerData.ProductChatType::class.java)
        handler.post {
            if (item.room == room) {
                Insert(NewItem(item, ""))
            }
        }
    }

    /**
     * Returns -1 when no loaded item has this id.
     */
    fun Position(id: String): Int {
        return array_chat.indexOfFirst { it.id == id }
    }

    /**
     * On success the temporary id becomes the server id, a non-empty url replaces the local path,
     * and seen becomes 1. On failure seen becomes -1.
     */
    fun UpdateItem(id: String, newId: String, status: Boolean, url: String) {
        val i = Position(id)
        if (i < 0) return
        if (status) {
            array_chat[i].id = newId
            if (url != "") array_chat[i].file_name = url
            array_chat[i].seen = 1
        } else {
            array_chat[i].seen = -1
        }
        adapter_chat.notifyItemChanged(i)
    }

    /** The item stands on the server as shown: a failed one is marked delivered again. */
    fun UpdateSeen(id: String) {
        val i = Position(id)
        if (i < 0) return
        // Only raises seen, so a value of 1 or more is kept.
        if (array_chat[i].seen < 1) array_chat[i].seen = 1
        adapter_chat.notifyItemChanged(i)
    }

    fun RemoveItem(id: String) {
        val i = Position(id)
        if (i < 0) return
        array_chat.removeAt(i)
        adapter_chat.notifyItemRemoved(i)
        // Runs after a removal because a neighbour may now need a date header, or no longer need
        // one.
        SetTarikh()
    }

    fun EditChat(id: String, message: String) {
        // SendChat checks edit_id, so the next send replaces this item's text.
        edit_id = id
        edt_chat.setText(message)
    }

    fun ReplayChat(id: String, message: String, image: Boolean, file_name: String) {
        replay_id = id
        replay_title = getString(R.string.replay)
        // Image replies show the pic string instead of the message; file_name is not used here.
        replay_message = if (image) getString(R.string.pic) else message
        txt_replay.text = replay_message
        li_replay.visibility = View.VISIBLE
    }

    fun CloseReplay() {
        replay_id = "0"
        replay_title = ""
        replay_message = ""
        li_replay.visibility = View.GONE
    }

    fun SearchReplay(id_replay: String) {
        val i = Position(id_replay)
        if (i < 0) return
        // Nothing happens when the quoted message is not among the loaded pages.
        array_chat[i].li_view = true
        adapter_chat.notifyItemChanged(i)
        re_main.scrollToPosition(i)
    }

    fun GetFile(file_name: String): Boolean {
        return GetPath(file_name).exists()
    }

    /**
     * file_name is relative to App.path here, while Download fetches it relative to App.url.
     */
    fun GetPath(file_name: String): File {
        return File(App.path + file_name)
    }

    fun SetImage(file_name: String) {
        DialogImage().ImageDialog(prefs, this, GetPath(file_name).path)
    }

    fun SetVideo(file_name: String) {
        DialogVideo().VideoDialog(prefs, this, GetPath(file_name).path)
    }

    /**
     * Converts milliseconds to mm:ss; for example, 125000 gives 125 seconds, shown as "02:05".
     */
    fun getHumanTimeText(millis: Int): String {
        val seconds = millis / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    fun PermissionsSdCard(progress_down: CircularProgressIndicator, img_close: ImageView, img_file: ImageView,
                          file_name: String, id: String, downloadId: Int) {
        // From Android 10 on, the app's own storage needs no permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below Android 10, the download starts only from onGranted, so a denied permission
            // leaves the row unchanged.
            Download(progress_down, img_close, img_file, file_name, id, downloadId)
        } else {
            Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, object : PermissionHandler() {
                override fun onGranted() {
                    Download(progress_down, img_close, img_file, file_name, id, downloadId)
                }
            })
        }
    }

    /** Fetches App.url + file_name into App.path, showing its progress; the row is then bound again. */
    fun Download(progress_down: CircularProgressIndicator, img_close: ImageView, img_file: ImageView,
                 file_name: String, id: String, downloadId: Int) {
        // A second tap on a row whose download is running is ignored.
        if (downloads.containsKey(downloadId)) return
        progress_down.visibility = View.VISIBLE
        progress_down.isIndeterminate = false
        progress_down.progress = 0
        img_close.visibility = View.VISIBLE
        img_file.visibility = View.INVISIBLE
        // A new OkHttpClient is built for each download.
        val call = OkHttpClient().newCall(Request.Builder().url(App.url + file_name).build())
        downloads[downloadId] = call
        // Runs on the main thread and removes the entry. It restores the icons and shows a toast
        // only for failures that were not caused by cancelling. It then rebinds the row by id,
        // since its position may have changed in the meantime.
        val done = { ok: Boolean ->
            handler.post {
                downloads.remove(downloadId)
                progress_down.visibility = View.GONE
                img_close.visibility = View.INVISIBLE
                img_file.visibility = View.VISIBLE
                if (!ok && !call.isCanceled()) App.ShowToastError(getString(R.string.internet))
                val i = Position(id)
                if (i >= 0) adapter_chat.notifyItemChanged(i)
            }
        }
        call.enqueue(object : okhttp3.Callback {
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // Writes to a ".part" file first, so GetFile never reports a half-written file; on
                // failure the part file is deleted.
                val part = File(App.path + file_name + ".part")
                try {
                    if (!response.isSuccessful) throw IOException(response.message)
                    val body = response.body!!
                    val total = body.contentLength()
                    File(App.path).mkdirs()
                    body.byteStream().use { input ->
                        part.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var read = 0L
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                read += n
                                if (total > 0) {
                                    // For example, 300000 of 1200000 bytes gives 25. When the
                                    // length is unknown, contentLength is -1 and the progress
                                    // stays at 0.
                                    val percent = (read * 100 / total).toInt()
                                    handler.post { progress_down.progress = percent }
                                }
                            }
                        }
                    }
                    // The file takes its final name only after the whole body has been written.
                    part.renameTo(GetPath(file_name))
                    done(true)
                } catch (e: IOException) {
                    part.delete()
                    Log.e(App.logName, e.toString())
                    done(false)
                } finally {
                    // Closes the response on success, HTTP error and IOException alike.
                    response.close()
                }
            }

            // Also reached when a queued call is cancelled. A cancel during the read instead
            // throws inside onResponse. In both cases isCanceled suppresses the toast.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                Log.e(App.logName, e.toString())
                done(false)
            }
        })
    }

    fun CancelDownload(downloadId: Int) {
        // Does nothing when no download is running under this key.
        downloads[downloadId]?.cancel()
    }

    override fun onDestroy() {
        // Removes the socket listener so that posts no longer reach this activity's list, then
        // cancels the running downloads.
        SocketHandler.socket.off("chat", handlerChat)
        for (call in downloads.values) call.cancel()
        adapter_chat.releaseMediaPlayer()
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * NewItem picks one of these as each item's viewId.
     */
    companion object {
        // The view types of ChatTypeAdapter.
        const val VIEW_My = 100000
        const val VIEW_Friend = 200000
        const val VIEW_File_Friend = 300000
        const val VIEW_File_My = 400000
        const val VIEW_Image_My = 500000
        const val VIEW_Image_User = 600000
    }
}
