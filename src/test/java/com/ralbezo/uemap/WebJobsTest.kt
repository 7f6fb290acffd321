/*
 * Covers the web-backed features: the H3 store grid drawn as polygons from backend store data, the
 * heat map of the user's own orders, the HTML guide in main_web, and the event page in ube_web.
 * The guide and the event page run on the HtmlUnitWebView shadow. launch() can run more than once
 * in a test; each controller is kept in controllers so stop() tears all of them down. Grid data is
 * fetched for the camera position, and the tests move the camera slightly to trigger the next
 * refresh.
 */
package com.ralbezo.uemap

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.ralbezo.uemap.UbeTestSupport.idle
import com.ralbezo.uemap.UbeTestSupport.mapOf
import com.ralbezo.uemap.UbeTestSupport.press
import com.ralbezo.uemap.UbeTestSupport.shareIntent
import com.ralbezo.uemap.UbeTestSupport.startWithBackend
import com.ralbezo.uemap.UbeTestSupport.tap
import com.ralbezo.uemap.UbeTestSupport.toastShown
import com.ralbezo.uemap.UbeTestSupport.waitFor
import com.ralbezo.uemap.stubs.HtmlUnitWebView
import com.ralbezo.uemap.stubs.UbeBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebJobsTest {
    lateinit var backend: UbeBackend
    val controllers = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun serve() { backend = UbeBackend().start() }

    @After
    fun stop() {
        controllers.forEach { it.pause().stop().destroy() }
        backend.stop()
    }

    private fun launch(share: Boolean = false): MainActivity {
        val controller = startWithBackend(backend, if (share) shareIntent("https://trip.uber.com/t?share_token=TRIP4") else null)
        controllers.add(controller)
        return controller.get()
    }

    private fun move(map: GoogleMap, target: LatLng, zoom: Float) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom))
        idle()
    }

    @Test
    fun storeGridDrawsOpenStoresInViewWaitsWithoutDataAndClearsWhenZoomedOut() {
        val main = launch()
        val screen = mapOf(main)
        val map = screen.map!!
        move(map, LatLng(25.0340, 121.5650), 15f)
        // These two cells must be drawn, among more than twenty cells computed for the view.
        waitFor("store polygons") { screen.map_h3_polygon.keys.containsAll(listOf("894ba0a4e23ffff", "894ba0a48cbffff")) }
        assertTrue(screen.map_h3_array.size > 20)
        // There is one GoogleMap polygon for each entry in map_h3_polygon.
        assertEquals(screen.map_h3_polygon.size, map.polygons.size)
        val dinTaiFung = screen.map_h3_polygon["894ba0a4e23ffff"]!!
        // The fill is the store's colour with 0.75 alpha, as converted by ube_color_argb.
        assertEquals(Color.parseColor(main.ube_color_argb("#FF7043", 0.75)), dinTaiFung.fillColor)
        // the next refresh shows the store's new heat on the cell already drawn
        backend.stores.getJSONObject(0).put("color", "#4CAF50")
        // A tiny camera move triggers a refresh; the polygon already drawn must be recoloured,
        // because the same object is checked.
        move(map, LatLng(25.0341, 121.5650), 15f)
        waitFor("new heat colour") { dinTaiFung.fillColor == Color.parseColor(main.ube_color_argb("#4CAF50", 0.75)) }

        move(map, LatLng(24.1815, 120.6417), 15f)
        val bt9 = main.findViewById<View>(R.id.bt9)
        // A position with no backend data shows bt9 with the waiting text.
        waitFor("waiting text") { bt9.visibility == View.VISIBLE }
        assertEquals("此位置資料更新中..稍候30秒", main.findViewById<TextView>(R.id.bt9t1).text)

        // Zooming out to 12 clears both the polygons and the cell array.
        move(map, LatLng(24.1815, 120.6417), 12f)
        waitFor("grid cleared") { map.polygons.isEmpty() }
        assertTrue(screen.map_h3_array.isEmpty())
    }

    @Test
    fun heatMapOfOwnOrdersShowsOnTheNextRefresh() {
        val main = launch(share = true)
        waitFor("sync") { toastShown("完成同步") }
        val screen = mapOf(main)
        val map = screen.map!!
        move(map, LatLng(25.0300, 121.5540), 14.5f)
        tap(main.findViewById(R.id.bt7))
        press(main, "我的接單熱地圖")
        // 我的接單熱地圖 stores the data under h3@2, and it is drawn on the next camera move.
        waitFor("heat data") { screen.map_h3_datas["h3@2"] != null }
        move(map, LatLng(25.0301, 121.5540), 14.5f)
        waitFor("heat polygons") { screen.map_h3_polygon.containsKey("894ba0a4327ffff") }
        val cells = screen.map_h3_datas["h3@2"]!!
        // Each cell entry holds a count at index 1 and a colour at index 2; the first has count 2
        // and colour #DC8E63, the last count 1.
        val top = cells.getJSONArray(0)
        assertEquals(2, top.getInt(1))
        assertEquals("#DC8E63", top.getString(2))
        assertEquals(1, cells.getJSONArray(cells.length() - 1).getInt(1))
        assertEquals(cells.length(), screen.map_h3_polygon.size)
    }

    @Test
    fun guideRunsStepByStepThenStaysHidden() {
        val main = launch()
        val web = main.findViewById<WebView>(R.id.main_web)
        assertEquals(View.VISIBLE, web.visibility)
        val page = Shadow.extract<HtmlUnitWebView>(web)
        tap(main.findViewById(R.id.bt4))
        press(main, "介面說明")
        assertTrue(page.page!!.asNormalizedText().contains("顯示時間"))
        // Seven clicks on #ee step through the guide to its last page, and the eighth ends it.
        repeat(7) { page.click("#ee") }
        assertTrue(page.page!!.asNormalizedText().contains("移動到我的位置"))
        page.click("#ee")
        // 500 ms of looper time lets the guide hide; done_guide is stored as "1", so a later
        // launch keeps it hidden.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, web.visibility)
        assertEquals("1", main.ube_kv_sys("GET", "done_guide", "", "test"))
        assertTrue(toastShown("完成介面介紹～點右上角問號分享行程試試吧。"))

        val again = launch()
        assertEquals(View.GONE, again.findViewById<WebView>(R.id.main_web).visibility)
    }

    @Test
    fun eventPageBridgesLocalStorageAndClosesOrPopsWithoutUrl() {
        val main = launch()
        // The first event button opens ube_web with event 9003's URL.
        tap(main.findViewById<android.widget.LinearLayout>(R.id.btsub).getChildAt(0))
        idle()
        val fragment = main.supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_WEB") as ube_web
        val web = Shadow.extract<HtmlUnitWebView>(fragment.requireView().findViewById<WebView>(R.id.wv1))
        assertEquals("http://${backend.address}/event/9003/", web.lastLoadedUrl)
        assertTrue(web.page!!.asNormalizedText().contains("尚未報名"))
        // Clicking #join writes page storage that the app keeps under WEB_VIEW_event_9003.
        web.click("#join")
        assertTrue(main.ube_kv("GET", "WEB_VIEW_event_9003", "", "test").isNotEmpty())
        assertTrue(web.page!!.asNormalizedText().contains("已報名"))

        // links: the page's own site loads once in the page, other sites open in the browser
        val view = fragment.requireView().findViewById<WebView>(R.id.wv1)
        // Calls the page's WebViewClient directly with a request for the URL.
        fun link(url: String) = view.webViewClient.shouldOverrideUrlLoading(view, web.resourceRequest(url))
        // A URL on the backend's own host returns false and leaves the loaded URL at event 9003.
        assertFalse(link("http://${backend.address}/event/9004/"))
        assertEquals("http://${backend.address}/event/9003/", web.lastLoadedUrl)
        // Another host returns true and is opened through an activity with that URL.
        assertTrue(link("https://elsewhere.example/"))
        assertEquals("https://elsewhere.example/", shadowOf(main).nextStartedActivity.dataString)

        tap(fragment.requireView().findViewById(R.id.bt_close))
        assertNull(main.supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_WEB"))

        // A page added with an empty url must toast and then remove itself.
        main.supportFragmentManager.beginTransaction().addToBackStack(null)
            .add(R.id.main_frame, ube_web().apply { arguments = Bundle().apply { putString("url", "") } }, "FRAGMENT_UBE_WEB").commit()
        idle()
        assertTrue(toastShown("目標網址為空"))
        assertNull(main.supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_WEB"))
    }
}
