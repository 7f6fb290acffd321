// The app's start, with Robolectric as the Android host (there is no device here): it starts the
// backend stand-in, creates MainActivity pointed at it, accepts the permission prompt as a user
// would, runs the main looper through the start-up chain and a loop query, then prints what the
// screen shows and saves it, any dialog on top, to target/uemap-start.png.
package com.ralbezo.uemap.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.widget.TextView
import com.ralbezo.uemap.MainActivity
import com.ralbezo.uemap.R
import com.ralbezo.uemap.UbeTestSupport
import com.ralbezo.uemap.ube_map
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UemapStart {
    @Test
    fun start() {
        val backend = UbeBackend().start()
        System.setProperty("uemap.ads.ssv", "http://${backend.address}/ssv")
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val main = controller.get()
        main.ube_start = backend.initUrl
        controller.setup()
        UbeTestSupport.idle()

        // the user accepts the permission prompt, then taps the dialog's button
        UbeTestSupport.grant()
        main.ube_dialog?.findViewById<ViewGroup>(R.id.dialog_bt_bar)?.getChildAt(0)?.let { UbeTestSupport.tap(it) }
        val end = System.currentTimeMillis() + 20000
        while (main.ube_kv("GET", "LOOP", "", "start") == "" && System.currentTimeMillis() < end) {
            UbeTestSupport.idle()
            Thread.sleep(50)
        }
        UbeTestSupport.idle()

        val screen = main.supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_MAP") as ube_map
        fun label(id: Int) = main.findViewById<TextView>(id).text
        println("== uemap start ==")
        println("backend: ${backend.address}  BASE: ${main.ube_kv("GET", "BASE", "", "start")}")
        println("toasts seen: ${ShadowToast.shownToastCount()}, last: ${ShadowToast.getTextOfLatestToast()}")
        println("display time (bt1t): ${label(R.id.bt1t)}  live info: ${label(R.id.bt4t1)} ${label(R.id.bt4t2)} ${label(R.id.bt4t3)}  banner: ${label(R.id.bt4t0)}")
        println("map: camera ${screen.map?.cameraPosition?.target} zoom ${screen.map?.cameraPosition?.zoom}, markers ${screen.map?.markers?.size}, polygons ${screen.map?.polygons?.size}")
        main.ube_dialog?.takeIf { it.isShowing }?.let { dialog ->
            val buttons = dialog.findViewById<ViewGroup>(R.id.dialog_bt_bar)
            println("dialog: ${dialog.findViewById<TextView>(R.id.dialog_title).text} / ${dialog.findViewById<TextView>(R.id.dialog_content).text} / buttons ${(0 until buttons.childCount).map { buttons.getChildAt(it).tag }}")
        }

        val root = main.window.decorView
        val image = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        root.draw(canvas)
        main.ube_dialog?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val file = File("target/uemap-start.png")
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${file.absolutePath}")
        controller.pause().stop().destroy()
        backend.stop()
    }
}
