/*
 * Runs without a backend: permissions are granted and the activity is started with its map
 * fragment. The tests cover the ube_firebase service passing a new token and toast messages to the
 * activity, the my-location button bt2 starting updates and then moving the camera, location
 * updates stopping once the map screen is destroyed, the warning shown without location
 * permission, and back navigation popping a page before finishing. With no backend, stop() only
 * ends the activity's lifecycle.
 */
package com.ralbezo.uemap

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.RemoteMessage
import com.ralbezo.uemap.UbeTestSupport.grant
import com.ralbezo.uemap.UbeTestSupport.idle
import com.ralbezo.uemap.UbeTestSupport.newActivity
import com.ralbezo.uemap.UbeTestSupport.start
import com.ralbezo.uemap.UbeTestSupport.tap
import com.ralbezo.uemap.UbeTestSupport.toastShown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushAndBackTest {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var main: MainActivity
    lateinit var map: ube_map

    @Before
    fun started() {
        grant()
        controller = newActivity()
        main = start(controller)
        map = main.supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_MAP") as ube_map
        idle()
    }

    @After
    fun stop() { controller.pause().stop().destroy() }

    @Test
    fun pushTokenAndToastMessageReachTheActivity() {
        // The service is built apart from the activity; the token must still reach the activity's
        // key-value store.
        val service = Robolectric.buildService(ube_firebase::class.java).create().get()
        service.onNewToken("token-from-push")
        idle()
        assertEquals("token-from-push", main.ube_kv("GET", "FCM_TOKEN", "", "test"))

        // Only the send_from_ube data key is acted on; its show_toast||text payload toasts the
        // text after ||, and the same payload under another key is ignored.
        service.onMessageReceived(RemoteMessage(mapOf("other" to "show_toast||ignored")))
        service.onMessageReceived(RemoteMessage(mapOf("send_from_ube" to "show_toast||有新活動")))
        idle()
        assertTrue(toastShown("有新活動"))
        assertFalse(toastShown("ignored"))
    }

    @Test
    fun myLocationStartsUpdatesThenMovesTheCamera() {
        val bt2 = main.findViewById<android.view.View>(R.id.bt2)
        tap(bt2)
        // The first tap creates the location client but has no fix yet.
        assertNotNull(map.map_location_client)
        assertNull(map.map_location)

        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.0418; longitude = 121.5654; time = System.currentTimeMillis() }
        // A simulated GPS fix must be delivered to map_location.
        shadowOf(main.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        idle()
        assertEquals(25.0418, map.map_location!!.latitude, 1e-9)

        // The second tap, now with a known fix, moves the camera there; 400 ms of looper time lets
        // the move finish.
        tap(bt2)
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(LatLng(25.0418, 121.5654), map.map!!.cameraPosition.target)
        // The zoom is expected at exactly 13.99.
        assertEquals(13.99f, map.map!!.cameraPosition.zoom)

        // a destroyed map screen gets no more updates
        main.supportFragmentManager.beginTransaction().remove(map).commitNow()
        // The later fix has a different latitude and a 60 s newer elapsed time; map_location must
        // keep the old value.
        val later = Location(location).apply { latitude = 24.0; elapsedRealtimeNanos += 60_000_000_000 }
        shadowOf(main.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(later)
        idle()
        assertEquals(25.0418, map.map_location!!.latitude, 1e-9)
    }

    @Test
    fun myLocationWithoutPermissionOnlyWarns() {
        // Fine location is denied after setup had granted it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        tap(main.findViewById(R.id.bt2))
        assertTrue(toastShown("權限缺失，無法獲得您所在的位置。"))
        // No location client is created when permission is missing.
        assertNull(map.map_location_client)
    }

    @Test
    fun backPopsAPageThenFinishes() {
        tap(main.findViewById(R.id.bt3))
        idle()
        assertNotNull(main.supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_USER"))
        // The first back press pops the profile page and keeps the activity.
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        assertNull(main.supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_USER"))
        assertFalse(main.isFinishing)
        // With nothing left to pop, the second back press finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
