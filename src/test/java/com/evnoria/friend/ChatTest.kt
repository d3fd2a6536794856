/*
 * Drives the Chat screen as user 5 talking to user 9 in room r1, with replies set per path through
 * AppTest. Each test registers its replies, opens the screen with Open and reads rows through Row,
 * which waits because rows are bound only after the history request answers. Messages are kept
 * newest first in array_chat, so a sent or live message lands at index 0. The tests check what the
 * screen sends, the seen state it keeps per message, and the files it downloads, uploads and
 * opens.
 */
package com.evnoria.friend

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnoria.friend.activity.Chat
import com.evnoria.friend.api.SocketHandler
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ChatTest : AppTest() {

    /**
     * commit, unlike apply, writes before it returns, so user 5 is stored before any test calls
     * Open.
     */
    @Before
    fun signIn() {
        prefs.edit().putString("user_idd", "5").commit()
        SocketHandler.setSocket()
    }

    /** Opens Chat with the extras UserChatAdapter gives it. */
    fun Open(id: String = "9"): Chat {
        // The id is the peer, user 9 unless a test opens a bot; type "1" and room "r1" come back
        // in the get_chat form checked below.
        val intent = Intent(context, Chat::class.java).putExtra("id", id).putExtra("type", "1").putExtra("room", "r1")
        return Robolectric.buildActivity(Chat::class.java, intent).setup().get()
    }

    fun Row(chat: Chat, position: Int): View {
        waitFor { chat.re_main.findViewHolderForAdapterPosition(position) != null }
        return chat.re_main.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun conversationIsBoundAndASentTextIsMarkedSent() {
        // Newest first: row 0 is message 2 from user 9 and row 1 is message 1 from user 5. Later
        // pages are empty, so loading stops after one page.
        replyFirstPage("/get_chat", """{"status":true,"product":[
            {"id":"2","my_id":"9","user_id":"5","room":"r1","message":"سلام","data":"2026/12/16","time":"10:01","seen":1},
            {"id":"1","my_id":"5","user_id":"9","room":"r1","message":"hi","data":"2026/12/15","time":"09:00","seen":2}]}""")
        reply("/update_seen", """{"status":true}""")
        // Delayed 300 ms so that the check for seen 0 below runs before the answer arrives.
        reply("/type_chat", """{"status":true,"id":"30"}""", 300)
        val chat = Open()
        assertEquals(mapOf("page" to "1", "room" to "r1", "type" to "1"), firstRequest("/get_chat"))
        val friend = Row(chat, 0)
        assertEquals("سلام", friend.findViewById<TextView>(R.id.txt_chat).text.toString())
        assertEquals("2026/12/16", friend.findViewById<TextView>(R.id.txt_data_time).text.toString())
        // The screen reports message 2, the friend's newest, to update_seen.
        assertEquals("2", waitForRequest("/update_seen")["id"])
        assertEquals("hi", Row(chat, 1).findViewById<TextView>(R.id.txt_chat).text.toString())

        chat.findViewById<EditText>(R.id.edt_chat).setText("خوبی؟")
        chat.findViewById<ImageView>(R.id.img_send).performClick()
        val sent = waitForRequest("/type_chat")
        assertEquals(listOf("5", "9", "r1", "خوبی؟"), listOf(sent["my_id"], sent["user_id"], sent["room"], sent["message"]))
        // The sent text sits at index 0 with seen 0 until type_chat answers; the answer then sets
        // seen to 1 and swaps in the server's id 30.
        assertEquals(0, chat.array_chat[0].seen)
        waitFor { chat.array_chat[0].seen == 1 }
        assertEquals("30", chat.array_chat[0].id)
        assertEquals(View.VISIBLE, Row(chat, 0).findViewById<ImageView>(R.id.img_seen).visibility)

        // Fed straight to the socket handler: the first event is for room r1 and joins the list at
        // the top, while the second is for room r9 and is dropped, so the list holds 2 loaded, 1
        // sent and 1 live message.
        chat.handlerChat.call(JSONObject("""{"id":"31","my_id":"9","user_id":"5","room":"r1","message":"live","seen":1}"""))
        chat.handlerChat.call(JSONObject("""{"id":"32","my_id":"8","user_id":"5","room":"r9","message":"other room","seen":1}"""))
        assertEquals("live", Row(chat, 0).findViewById<TextView>(R.id.txt_chat).text.toString())
        assertEquals(4, chat.array_chat.size)

        // An answer to bot 11 lets Main send its follow-up.
        assertFalse(prefs.getBoolean("fake_1_2", false))
        val bot = Open("11")
        bot.findViewById<EditText>(R.id.edt_chat).setText("سلام")
        bot.findViewById<ImageView>(R.id.img_send).performClick()
        assertTrue(prefs.getBoolean("fake_1_2", false))
    }

    @Test
    fun editDeleteReplyAndRetry() {
        // Both messages are user 5's own, and type_chat refuses every send until its reply is
        // replaced below.
        replyFirstPage("/get_chat", """{"status":true,"product":[
            {"id":"2","my_id":"5","user_id":"9","room":"r1","message":"first","data":"2026/12/16","time":"10:01","seen":2},
            {"id":"1","my_id":"5","user_id":"9","room":"r1","message":"old","data":"2026/12/16","time":"09:00","seen":2}]}""")
        reply("/edit_message", """{"status":true}""")
        reply("/remove_item", """{"status":true}""")
        reply("/type_chat", """{"status":false}""")
        val chat = Open()
        // Taps a row's bubble to open its menu dialog, then taps the entry with the given id in
        // that dialog.
        fun Menu(position: Int, entry: Int) {
            Row(chat, position).findViewById<View>(R.id.li_view).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(entry).performClick()
        }
        // Edit puts the text back in the box; the next send goes to edit_message with the message
        // id and room, and adds no row.
        Menu(0, R.id.txt_edit)
        assertEquals("first", chat.findViewById<EditText>(R.id.edt_chat).text.toString())
        chat.findViewById<EditText>(R.id.edt_chat).setText("first!")
        chat.findViewById<ImageView>(R.id.img_send).performClick()
        assertEquals(mapOf("id" to "2", "room" to "r1", "message" to "first!"), waitForRequest("/edit_message"))
        assertEquals(2, chat.array_chat.size)

        // Reply on row 1 shows the quote bar; the send carries the quoted id and text and hides
        // the bar again.
        Menu(1, R.id.txt_replay)
        assertEquals(View.VISIBLE, chat.li_replay.visibility)
        chat.findViewById<EditText>(R.id.edt_chat).setText("answer")
        chat.findViewById<ImageView>(R.id.img_send).performClick()
        val sent = waitForRequest("/type_chat")
        assertEquals(listOf("1", "old"), listOf(sent["id_replay"], sent["message_replay"]))
        assertEquals(View.GONE, chat.li_replay.visibility)
        // The status false answer marks the new message -1 and shows its error icon.
        waitFor { chat.array_chat[0].seen == -1 }
        assertEquals(View.VISIBLE, Row(chat, 0).findViewById<View>(R.id.img_error).visibility)
        requests.clear()
        reply("/type_chat", """{"status":true,"id":"50"}""")
        // Tapping the failed row sends it again; this time the answer gives id 50 and seen 1.
        Row(chat, 0).findViewById<View>(R.id.li_voice).performClick()
        waitFor { chat.array_chat[0].id == "50" && chat.array_chat[0].seen == 1 }

        // Tapping the quote brings the quoted message, now at position 2 behind messages 50 and 2,
        // into view.
        Row(chat, 0).findViewById<View>(R.id.li_replay).performClick()
        waitFor { chat.re_main.findViewHolderForAdapterPosition(2) != null }
        Menu(2, R.id.txt_del)
        // Deleting it sends its id and room, then removes just that row, leaving 50 and 2.
        assertEquals(mapOf("id" to "1", "room" to "r1"), waitForRequest("/remove_item"))
        waitFor { chat.array_chat.size == 2 }
        assertEquals(listOf("50", "2"), chat.array_chat.map { it.id })
    }

    @Test
    fun receivedImageIsDownloadedAndOpened() {
        replyFirstPage("/get_chat", """{"status":true,"product":[
            {"id":"3","my_id":"9","user_id":"5","room":"r1","message":"","file_name":"pic.png","data":"2026/12/16","time":"10:01","seen":2}]}""")
        reply("/friendlychat/delete_file.php", """{"status":true}""")
        val image = byteArrayOf(1, 2, 3, 4)
        // Served as raw bytes so that the saved copy can be compared byte for byte.
        replies["/friendlychat/upload/pic.png"] = { MockResponse().setBody(Buffer().write(image)) }
        // Removed first, so the first tap has to download it.
        File(App.path + "pic.png").delete()
        val chat = Open()
        waitFor { chat.array_chat.size == 1 }
        // With no local copy, the tap downloads the image into App.path, after which the screen
        // asks the file server to delete it by name.
        Row(chat, 0).findViewById<ImageView>(R.id.img_pic).performClick()
        waitFor { File(App.path + "pic.png").exists() }
        assertTrue(File(App.path + "pic.png").readBytes().contentEquals(image))
        assertEquals("pic.png", waitForRequest("/friendlychat/delete_file.php")["file_name"])
        // Now that the file exists, the same tap opens a dialog showing it.
        Row(chat, 0).findViewById<ImageView>(R.id.img_pic).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(dialog.findViewById<ImageView>(R.id.img_pic) == null)
    }

    @Test
    fun downloadedDocumentAndVideoOpen() {
        replyFirstPage("/get_chat", """{"status":true,"product":[
            {"id":"4","my_id":"9","user_id":"5","room":"r1","message":"doc.pdf","file_name":"doc.pdf","data":"2026/12/16","time":"10:01","seen":2},
            {"id":"3","my_id":"9","user_id":"5","room":"r1","message":"clip.mp4","file_name":"clip.mp4","data":"2026/12/16","time":"10:00","seen":2}]}""")
        reply("/friendlychat/delete_file.php", """{"status":true}""")
        // Both files already exist in App.path, so taps open them with no download.
        File(App.path).mkdirs()
        File(App.path + "doc.pdf").writeText("pdf")
        File(App.path + "clip.mp4").writeText("mp4")
        val chat = Open()
        Row(chat, 0).findViewById<View>(R.id.li_voice).performClick()
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The document is handed to a viewer as a content URI of the app's provider.
        assertEquals("content://com.evnoria.friend.provider/files/doc.pdf", open.dataString)
        // From here Robolectric starts only intents that some activity resolves, and none handles
        // the PDF, so the second tap shows open_error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        Row(chat, 0).findViewById<View>(R.id.li_voice).performClick()
        assertEquals(chat.getString(R.string.open_error), toast())
        // The video opens in a dialog instead, which returns false for a volume key and so leaves
        // it unhandled.
        Row(chat, 1).findViewById<View>(R.id.li_voice).performClick()
        val video = ShadowDialog.getLatestDialog()
        assertFalse(video.findViewById<View>(R.id.video_ads) == null)
        assertFalse(video.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
    }

    @Test
    fun pickedFileIsCopiedUploadedAndSent() {
        replyFirstPage("/get_chat", """{"status":true,"product":[]}""")
        replies["/friendlychat/upload_file_chat.php"] = { MockResponse().setBody("""{"status":true}""") }
        reply("/upload_file", """{"status":true,"id":"40","url":"server.pdf"}""")
        val picked = File(context.cacheDir, "notes.pdf").apply { writeText("pdf") }
        val chat = Open()
        chat.findViewById<ImageView>(R.id.img_attach).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        // The picker's result is a file URI; the screen copies the file into App.path under a name
        // ending in notes.pdf and sends it to upload_file with the original name as its message.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val sent = waitForRequest("/upload_file")
        assertEquals(listOf("5", "9", "r1", "notes.pdf"), listOf(sent["my_id"], sent["user_id"], sent["room"], sent["message"]))
        assertTrue(sent["file_name"]!!.endsWith("notes.pdf"))
        assertEquals("pdf", File(App.path + sent["file_name"]).readText())
        waitFor { chat.array_chat[0].seen == 1 }
        // The answer replaces the row's id with 40 and its file_name with the server's url value.
        assertEquals(listOf("40", "server.pdf"), listOf(chat.array_chat[0].id, chat.array_chat[0].file_name))
    }
}
