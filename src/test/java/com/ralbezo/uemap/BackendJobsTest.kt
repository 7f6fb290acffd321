/*
 * Drives MainActivity against a local UbeBackend under Robolectric and checks what the backend
 * jobs leave behind: key-value entries read through ube_kv, the loop thread, toasts, synced point
 * rows, and clipboard and display-time effects. serve() gives each test a fresh backend, and
 * stop() tears down the activity before stopping that backend. The app's network replies arrive on
 * other threads, so the tests poll with waitFor rather than asserting straight after an action.
 * Every key is read as ube_kv("GET", key, "", "test"), and loop() parses the stored LOOP reply.
 */
package com.ralbezo.uemap

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.ralbezo.uemap.UbeTestSupport.dialogContent
import com.ralbezo.uemap.UbeTestSupport.dialogTitle
import com.ralbezo.uemap.UbeTestSupport.grant
import com.ralbezo.uemap.UbeTestSupport.idle
import com.ralbezo.uemap.UbeTestSupport.newActivity
import com.ralbezo.uemap.UbeTestSupport.press
import com.ralbezo.uemap.UbeTestSupport.shareIntent
import com.ralbezo.uemap.UbeTestSupport.start
import com.ralbezo.uemap.UbeTestSupport.startWithBackend
import com.ralbezo.uemap.UbeTestSupport.tap
import com.ralbezo.uemap.UbeTestSupport.toastShown
import com.ralbezo.uemap.UbeTestSupport.waitFor
import com.ralbezo.uemap.stubs.UbeBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    lateinit var backend: UbeBackend
    /**
     * Nullable so that stop() skips the activity teardown when a test fails before any activity
     * was built.
     */
    var controller: ActivityController<MainActivity>? = null

    @Before
    fun serve() { backend = UbeBackend().start() }

    @After
    fun stop() {
        // The lifecycle is ended in order, and before the backend stops, so the activity is gone
        // first.
        controller?.pause()?.stop()?.destroy()
        backend.stop()
    }

    /**
     * JSONObject throws on an empty or non-object string, so call this only after a loop reply has
     * been stored; startWithBackend already waits for that.
     */
    private fun loop(main: MainActivity) = JSONObject(main.ube_kv("GET", "LOOP", "", "test"))

    @Test
    fun startUpChainInitialisesAndSyncsPointsForASharedTrip() {
        // The share_token query value (TRIP1) is what must end up stored under SHARE_TOKEN.
        controller = startWithBackend(backend, shareIntent("https://trip.uber.com/abc?share_token=TRIP1"))
        val main = controller!!.get()
        assertEquals("http://${backend.address}/", main.ube_kv("GET", "BASE", "", "test"))
        assertEquals("廣告", main.findViewById<AdView>(R.id.main_ad).text)
        assertTrue(main.ube_loop!!.isAlive)
        // The push token is stored asynchronously, so this polls until the entry is no longer
        // empty.
        waitFor("FCM token") { main.ube_kv("GET", "FCM_TOKEN", "", "test") != "" }
        assertEquals("TRIP1", main.ube_kv("GET", "SHARE_TOKEN", "", "test"))
        // The final sync toast marks the end; both progress toasts (5 and then 8 points) must have
        // been shown, and the table ends with 8 rows, matching the last count.
        waitFor("sync") { toastShown("完成同步") }
        assertTrue(toastShown("已同步 5 個點位"))
        assertTrue(toastShown("已同步 8 個點位"))
        assertEquals(8, main.ube_sql("SELECT time FROM ube_points").length())
        assertEquals("ACTIVE", loop(main).getJSONObject("user").getString("uber_tokenState"))
    }

    @Test
    fun anInitReplyWithoutApiStopsWithAMessage() {
        // Permissions are granted first so start-up gets past the permission dialog that StartTest
        // covers.
        grant()
        controller = newActivity()
        // Points the start URL at the backend's event page, whose reply is not a usable init
        // reply, so start-up must stop: BASE stays empty and no loop thread is created.
        controller!!.get().ube_start = "http://${backend.address}/event/9003/"
        val main = start(controller!!)
        waitFor("init error") { toastShown("初始化失敗") }
        assertEquals("", main.ube_kv("GET", "BASE", "", "test"))
        assertNull(main.ube_loop)
    }

    @Test
    fun tripSharedWhileRunningIsStoredAndQueried() {
        controller = startWithBackend(backend)
        val main = controller!!.get()
        // Before any trip is shared, the loop reply carries an empty user object.
        assertEquals(0, loop(main).getJSONObject("user").length())
        // The shared text has words around the link and an extra lang parameter; only the
        // share_token value TRIP2 should be stored.
        controller!!.newIntent(shareIntent("來看我的行程 https://trip.uber.com/xyz?share_token=TRIP2&lang=zh"))
        idle()
        assertEquals("TRIP2", main.ube_kv("GET", "SHARE_TOKEN", "", "test"))
        assertTrue(toastShown("已接收分享行程"))
        // The user object shows up only in a later loop reply, so this polls.
        waitFor("user in loop") { loop(main).getJSONObject("user").length() > 0 }
    }

    @Test
    fun displayTimeCopiesTheTokenAndAnAdResetsItTo24Hours() {
        controller = startWithBackend(backend)
        val main = controller!!.get()
        val bt1t = main.findViewById<TextView>(R.id.bt1t)
        // With no display time granted yet, the label reads 00:00.
        assertEquals("00:00", bt1t.text)
        tap(main.findViewById(R.id.bt1))
        assertEquals("顯示時間", dialogTitle(main))
        assertTrue(dialogContent(main).contains("00:00"))
        press(main, "複製")
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Pressing 複製 must put exactly the stored VALUE_TOKEN on the clipboard.
        assertEquals(main.ube_kv("GET", "VALUE_TOKEN", "", "test"), clipboard.primaryClip!!.getItemAt(0).text)

        tap(main.findViewById(R.id.bt1))
        // Pressing 增加 plays the ad, after which the display time is reset to 24 hours.
        press(main, "增加")
        // Either 24:00 or 23:59 is accepted, because a minute boundary can pass before the label
        // is read.
        waitFor("24 hours shown") { bt1t.text == "24:00" || bt1t.text == "23:59" }
        assertTrue(toastShown("廣告已播放成功，相關資訊將於 30 秒刷新"))
    }
}
