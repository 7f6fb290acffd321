/*
 * Checks the map screen: station and toilet markers toggled from buttons, navigation from a
 * marker, the light and dark map style, courier markers, and the live-info panel. started()
 * launches against a UbeBackend with share token TRIP3 and waits for the sync. It then takes the
 * ube_map fragment and its GoogleMap and centres the camera at a fixed point and zoom, so markers
 * at fixed coordinates are in view. Markers are identified by titles of the form "type@id".
 * titles() filters them by type, and tapMarker() touches the map view where a marker is drawn,
 * which is the path a user's tap takes.
 */
package com.ralbezo.uemap

import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.ralbezo.uemap.UbeTestSupport.dialogContent
import com.ralbezo.uemap.UbeTestSupport.dialogTitle
import com.ralbezo.uemap.UbeTestSupport.idle
import com.ralbezo.uemap.UbeTestSupport.mapOf
import com.ralbezo.uemap.UbeTestSupport.press
import com.ralbezo.uemap.UbeTestSupport.shareIntent
import com.ralbezo.uemap.UbeTestSupport.startWithBackend
import com.ralbezo.uemap.UbeTestSupport.tap
import com.ralbezo.uemap.UbeTestSupport.toastShown
import com.ralbezo.uemap.UbeTestSupport.waitFor
import com.ralbezo.uemap.stubs.UbeBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    lateinit var backend: UbeBackend
    lateinit var controller: ActivityController<MainActivity>
    lateinit var main: MainActivity
    lateinit var screen: ube_map
    lateinit var map: GoogleMap

    @Before
    fun started() {
        backend = UbeBackend().start()
        controller = startWithBackend(backend, shareIntent("https://trip.uber.com/t?share_token=TRIP3"))
        main = controller.get()
        waitFor("sync") { toastShown("完成同步") }
        screen = mapOf(main)
        map = screen.map!!
        // The fixed camera keeps the projection and the visible area the same in every test.
        moveTo(LatLng(25.0335, 121.5640), 15f)
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        backend.stop()
    }

    private fun moveTo(target: LatLng, zoom: Float) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom))
        idle()
    }

    /**
     * The prefix includes the @, so "gas" matches only gas@… titles; untitled markers are dropped,
     * and the result is a set, so order does not matter.
     */
    private fun titles(type: String) = map.markers.mapNotNull { it.title }.filter { it.startsWith("$type@") }.toSet()

    /** A tap on the map view where the marker is drawn. */
    private fun tapMarker(title: String) {
        // first() throws if no marker has this title, which fails the test at the tap rather than
        // later.
        val marker = map.markers.first { it.title == title }
        // The projection turns the marker's LatLng into pixel coordinates inside the map view.
        val at = map.projection.toScreenLocation(marker.position)
        // Touches go to the map fragment's own view, so the map's marker-click handling receives
        // them.
        val mapView = (screen.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).requireView()
        val t = SystemClock.uptimeMillis()
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        // The up event comes at the same point 50 ms after the down event, so the pair reads as a
        // tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
        idle()
    }

    @Test
    fun stationsShowByKindAndNavigateFromAMarker() {
        val bt5 = main.findViewById<CardView>(R.id.bt5)
        tap(bt5)
        assertEquals("加油換電站", dialogTitle(main))
        press(main, "中油加油站")
        // Choosing 中油加油站 shows exactly the two gas markers and switches the button to its enabled
        // icon and green tint.
        assertEquals(setOf("gas@1765500001", "gas@1765500002"), titles("gas"))
        assertEquals(R.drawable.gasele_enable, shadowOf(main.findViewById<ImageView>(R.id.bt5im).drawable).createdFromResId)
        assertEquals(Color.parseColor("#63DC99"), bt5.backgroundTintList!!.defaultColor)

        tap(bt5)
        press(main, "gogoro換電站")
        // Choosing another kind removes the markers of the previous kind before showing the new
        // ones.
        assertEquals(emptySet<String>(), titles("gas"))
        assertEquals(setOf("gogoro@1765500004"), titles("gogoro"))

        tapMarker("gogoro@1765500004")
        assertEquals("Gogoro換電站", dialogTitle(main))
        assertEquals("Gogoro 換電站\n信義廣場", dialogContent(main))
        press(main, "導航")
        // Navigation starts an ACTION_VIEW intent with a google.navigation:q=lat,lng URI for the
        // station's position.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("google.navigation:q=25.0318,121.5629", started.data.toString())
        // without the Maps app installed, a message instead of a crash
        shadowOf(main.application).checkActivities(true)
        // With activity checking on, a start that no activity resolves fails, and the app must
        // show the 找不到 Google 地圖 toast instead.
        tapMarker("gogoro@1765500004")
        press(main, "導航")
        assertTrue(toastShown("找不到 Google 地圖"))
        shadowOf(main.application).checkActivities(false)

        tap(bt5)
        // 取消顯示 clears the shown kind and puts back the plain icon.
        press(main, "取消顯示")
        assertEquals(emptySet<String>(), titles("gogoro"))
        assertEquals(R.drawable.gasele, shadowOf(main.findViewById<ImageView>(R.id.bt5im).drawable).createdFromResId)
    }

    @Test
    fun toiletsAndLightStyleToggle() {
        tap(main.findViewById(R.id.bt6))
        // bt6 toggles the toilets: the first tap shows the marker and the second removes it.
        assertEquals(setOf("toilet@1765500003"), titles("toilet"))
        tap(main.findViewById(R.id.bt6))
        assertEquals(emptySet<String>(), titles("toilet"))

        tap(main.findViewById(R.id.bt8))
        // bt8 toggles the map style: the first tap applies a style whose JSON contains #eaeef4
        // with the sun_enable icon, and the second goes back to a style containing #464b55.
        assertTrue(map.mapStyle!!.json.contains("#eaeef4"))
        assertEquals(R.drawable.sun_enable, shadowOf(main.findViewById<ImageView>(R.id.bt8im).drawable).createdFromResId)
        tap(main.findViewById(R.id.bt8))
        assertTrue(map.mapStyle!!.json.contains("#464b55"))
    }

    @Test
    fun couriersShowWithDisplayTimeAndLeaveWithTheList() {
        assertEquals(emptySet<String>(), titles("deliver"))
        // Sets the backend's expiry for this VALUE_TOKEN one hour ahead, in epoch seconds, so the
        // next loop reply includes couriers.
        backend.valueUntil[main.ube_kv("GET", "VALUE_TOKEN", "", "test")] = System.currentTimeMillis() / 1000 + 3600
        // Asks the loop for a reply now instead of waiting for its next round.
        main.ube_loop_ask {}
        waitFor("couriers") { titles("deliver") == setOf("deliver@c1", "deliver@c2") }
        // Advances the main looper by 31 seconds; afterwards the c1 marker must sit at the
        // position the backend reports.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        assertEquals(LatLng(25.034, 121.5645), map.markers.first { it.title == "deliver@c1" }.position)

        tapMarker("deliver@c1")
        // A courier marker opens a user dialog showing the courier's name and status.
        assertEquals("阿明", main.ube_dialog!!.findViewById<TextView>(R.id.dialog_user_name).text)
        assertEquals("跑單中", main.ube_dialog!!.findViewById<TextView>(R.id.dialog_user_t1).text)
        press(main, "關閉")
        assertFalse(main.ube_dialog!!.isShowing)

        // After a courier is removed on the backend, the next loop reply must drop its marker.
        backend.couriers.remove("c2")
        main.ube_loop_ask {}
        waitFor("courier left") { titles("deliver") == setOf("deliver@c1") }
    }

    @Test
    fun liveInfoComesFromTheLoop() {
        // These panel values come from the loop reply that startWithBackend waited for.
        assertEquals("50%", main.findViewById<TextView>(R.id.bt4t1).text)
        assertEquals("2", main.findViewById<TextView>(R.id.bt4t2).text)
        assertEquals("1286.7", main.findViewById<TextView>(R.id.bt4t3).text)
        assertEquals("本週雨天加給進行中", main.findViewById<TextView>(R.id.bt4t0).text)
        val btsub = main.findViewById<LinearLayout>(R.id.btsub)
        // btsub holds one child per event, tagged with the event id; here there is a single one,
        // 9003.
        assertEquals(listOf("9003"), (0 until btsub.childCount).map { btsub.getChildAt(it).tag })

        tap(main.findViewById(R.id.bt4))
        assertEquals("即時資訊", dialogTitle(main))
        // The dialog body starts with the online and on-order counts, the day's points and the
        // earnings pool figures.
        assertTrue(dialogContent(main).startsWith("上線夥伴： 2 位\n跑單中伙伴： 1 位\n本日總積分： 55.0\n收益池： 1250.5 TWD\n收益池增益： 36.2 TWD"))
        press(main, "關閉")
        assertFalse(main.ube_dialog!!.isShowing)
    }
}
