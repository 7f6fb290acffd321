/*
 * Provides the steps every test uses: granting runtime permissions, draining the main looper,
 * polling a condition, tapping views with real touch events, and building and starting
 * MainActivity, optionally pointed at a UbeBackend. It also reads the current ube_dialog's title
 * and content, presses its buttons, and checks toasts. Most helpers call idle() themselves, so UI
 * work queued by an action has run before the test asserts.
 */
package com.ralbezo.uemap

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.ralbezo.uemap.stubs.UbeBackend
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** What the tests share: permissions, idling, taps the way a user makes them, dialog lookups. */
object UbeTestSupport {
    /**
     * grant() gives all four permissions together.
     */
    val PERMISSIONS = arrayOf(
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )

    fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PERMISSIONS)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds (OkHttp answers on its own threads). */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** A touch down then up, as ube_onclick listens for. */
    fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
    }

    fun start(controller: ActivityController<MainActivity>): MainActivity {
        // setup() moves the activity through create, start and resume and makes it visible.
        controller.setup()
        idle()
        return controller.get()
    }

    fun newActivity(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)

    /** Starts MainActivity against the backend stand-in, permissions granted, until a loop query is stored. */
    fun startWithBackend(backend: UbeBackend, intent: Intent? = null): ActivityController<MainActivity> {
        System.setProperty("uemap.ads.ssv", "http://${backend.address}/ssv")
        grant()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        controller.get().ube_start = backend.initUrl
        val main = start(controller)
        waitFor("first loop") { main.ube_kv("GET", "LOOP", "", "test") != "" }
        return controller
    }

    /**
     * A plain-text ACTION_SEND, like a share from another app.
     */
    fun shareIntent(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    fun mapOf(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_MAP") as ube_map

    /**
     * With no dialog shown this returns the string "null", not an empty string.
     */
    fun dialogTitle(main: MainActivity): String =
        main.ube_dialog?.findViewById<TextView>(R.id.dialog_title)?.text.toString()

    fun dialogContent(main: MainActivity): String =
        main.ube_dialog?.findViewById<TextView>(R.id.dialog_content)?.text.toString()

    /** Taps the shown dialog's button whose label (tag) is given. */
    fun press(main: MainActivity, label: String) {
        val dialog = main.ube_dialog ?: throw AssertionError("no dialog")
        // Uses the normal dialog's button bar, otherwise the user dialog's bar.
        val bar = (dialog.findViewById<ViewGroup>(R.id.dialog_bt_bar) ?: dialog.findViewById(R.id.dialog_user_bt_bar))
        // Only CardView children whose tag equals the label count as buttons.
        val button = (0 until bar.childCount).map { bar.getChildAt(it) }.firstOrNull { it is CardView && it.tag == label }
            ?: throw AssertionError("no button $label in ${dialogTitle(main)}")
        tap(button)
    }


    /**
     * True if a toast with exactly this text was shown at any point during the test.
     */
    fun toastShown(text: String): Boolean = ShadowToast.showedToast(text)
}
