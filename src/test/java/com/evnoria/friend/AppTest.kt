package com.evnoria.friend

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.FirebaseApp
import java.net.InetAddress
import java.time.Duration
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs the app under Robolectric against a MockWebServer on the address that the friend.server
 * setting (pom.xml) gives the app. Replies are chosen by path, so the socket's polling gets none
 * of them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    val replies = HashMap<String, (Map<String, String>) -> MockResponse>()
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    val bodies = java.util.concurrent.ConcurrentHashMap<String, String>()
    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs get() = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        // Retrofit picks its Android platform, which answers on the main thread, by this name.
        System.setProperty("java.vm.name", "Dalvik")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                val reply = replies[path] ?: return MockResponse().setResponseCode(404)
                val body = request.body.readUtf8()
                bodies[path] = body
                val form = Form(body)
                requests.add(path to form)
                return reply(form)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), URI(System.getProperty("friend.server")).port)
    }

    @After
    fun stopServer() {
        server.shutdown()
        FirebaseApp.clearInstancesForTest()
    }

    fun reply(path: String, json: String, delayMillis: Long = 0) {
        replies[path] = { MockResponse().setBody(json).setBodyDelay(delayMillis, TimeUnit.MILLISECONDS) }
    }

    /** Answers page 1 with json and later pages with an empty list. */
    fun replyFirstPage(path: String, json: String) {
        replies[path] = { form -> MockResponse().setBody(if (form["page"] == "1") json else """{"status":true,"product":[]}""") }
    }

    fun Form(body: String): Map<String, String> = body.split("&").filter { it.contains("=") }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    /** The form of the last request sent to path. */
    fun sent(path: String): Map<String, String>? = requests.lastOrNull { it.first == path }?.second

    /** Runs the main looper, its clock going on, until condition holds, as network answers arrive. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** The form of the first request sent to path, once one is. */
    fun firstRequest(path: String): Map<String, String> {
        waitForRequest(path)
        return requests.first { it.first == path }.second
    }

    fun waitForRequest(path: String): Map<String, String> {
        waitFor { sent(path) != null }
        return sent(path)!!
    }

    fun toast(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    fun nextActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
}
