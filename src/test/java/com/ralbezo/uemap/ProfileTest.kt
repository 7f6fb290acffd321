/*
 * Tests the profile page (FRAGMENT_UBE_USER) opened from bt3: the refusal without a shared trip,
 * status labels and help dialogs, CSV export to Download and sharing it, nickname validation, and
 * avatar upload. Every test must call openProfile first, because it sets controller and main,
 * which stop() uses. When a trip is shared, openProfile waits for the point sync, so the page and
 * the CSV see the synced points. Graphics run in native mode so that bitmaps really encode and
 * decode.
 */
package com.ralbezo.uemap

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralbezo.uemap.UbeTestSupport.dialogContent
import com.ralbezo.uemap.UbeTestSupport.dialogTitle
import com.ralbezo.uemap.UbeTestSupport.idle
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    lateinit var backend: UbeBackend
    lateinit var controller: ActivityController<MainActivity>
    lateinit var main: MainActivity

    @Before
    fun serve() { backend = UbeBackend().start() }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        backend.stop()
    }

    private fun openProfile(share: Boolean): Fragment? {
        // the host's shared storage holds the public Download folder, as on a device
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        controller = startWithBackend(backend, if (share) shareIntent("https://trip.uber.com/t?share_token=TRIP5") else null)
        main = controller.get()
        // Only a shared trip has points to sync, so only then is there a sync toast to wait for.
        if (share) waitFor("sync") { toastShown("完成同步") }
        tap(main.findViewById(R.id.bt3))
        idle()
        // Returns null when the page was never added or has already closed itself.
        return main.supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_USER")
    }

    private fun text(page: Fragment, id: Int) = page.requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun withoutASharedTripThePageAsksForOneAndCloses() {
        openProfile(share = false)
        // Without a shared trip the page shows this dialog, and 了解 closes both the dialog and the
        // page.
        assertEquals("請先分享行程才能顯示個人頁面。", dialogContent(main))
        press(main, "了解")
        assertNull(main.supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_USER"))
    }

    @Test
    fun labelsHelpAndCsvExport() {
        val page = openProfile(share = true)!!
        assertEquals("收益中", text(page, R.id.l11t1))
        assertEquals("等單中", text(page, R.id.l11t2))
        // The points value is shown with two decimals.
        assertEquals("3.00", text(page, R.id.l11t3))
        // Each help button opens a dialog with its own title, and 關閉 must hide it.
        for ((button, title) in listOf(R.id.l11bt1 to "分享狀態", R.id.l11bt2 to "跑單狀態", R.id.l11bt3 to "今日積分")) {
            tap(page.requireView().findViewById(button))
            assertEquals(title, dialogTitle(main))
            press(main, "關閉")
            assertFalse(main.ube_dialog!!.isShowing)
        }
        val csv = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ube_output.csv")
        // a Download folder that can't take the file: a failure message, no success
        csv.mkdirs()
        tap(page.requireView().findViewById(R.id.l11bt4))
        press(main, "輸出成CSV")
        assertTrue(toastShown("導出失敗"))
        assertFalse(toastShown("已儲存至 Download 資料夾"))
        // Removes that empty directory so the next export can write the file.
        csv.delete()

        tap(page.requireView().findViewById(R.id.l11bt4))
        press(main, "輸出成CSV")
        assertTrue(toastShown("已儲存至 Download 資料夾"))
        // The file has a header row and then one row per synced point (epoch seconds, latitude,
        // longitude), each ending in a newline.
        assertEquals("時間戳,緯度,經度\n1765500006,25.0336,121.5645\n1765500007,25.0337,121.5646\n1765500008,25.0265,121.5432\n", csv.readText())
        // The chooser is started through the application context, so it is read from the
        // application's shadow and not from the activity's.
        val chooser = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The CSV is shared through the app's FileProvider as a content URI under the download
        // path.
        assertEquals("content://com.ralbezo.uemap.fileprovider/download/ube_output.csv", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
    }

    @Test
    fun nicknameIsCheckedThenStoredAndShown() {
        val page = openProfile(share = true)!!
        fun setNickname(name: String) {
            tap(page.requireView().findViewById(R.id.bt1))
            press(main, "暱稱")
            main.ube_dialog!!.findViewById<EditText>(R.id.dialog_input).setText(name)
            press(main, "完成")
        }
        setNickname("UBE小王")
        // A name containing a banned word is refused with a toast.
        assertTrue(toastShown("暱稱不可包含敏感字"))
        // "ab" and a ten-character name are also refused, and none of the three may reach the
        // backend.
        setNickname("ab")
        setNickname("一二三四五六七八九十")
        // The sleep gives any request that was sent anyway time to arrive before the backend is
        // checked.
        Thread.sleep(300)
        idle()
        assertFalse(backend.users["TRIP5"]!!.has("nickname"))

        setNickname("跑單王")
        // A valid name is stored on the backend and then shown in tx1.
        waitFor("nickname shown") { text(page, R.id.tx1) == "跑單王" }
        assertEquals("跑單王", backend.users["TRIP5"]!!.getString("nickname"))
    }

    @Test
    fun avatarIsSentAs100PxJpegAndShown() {
        val page = openProfile(share = true)!!
        fun pick(file: File) {
            tap(page.requireView().findViewById(R.id.bt1))
            press(main, "頭貼")
            // The picker is started for a result, and the reply carries the file URI as if the
            // user had chosen it.
            val request = shadowOf(main).nextStartedActivityForResult
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // A .png file whose bytes are not an image must fail decoding with a toast and no upload.
        val corrupt = File(main.cacheDir, "broken.png").apply { writeText("not an image") }
        pick(corrupt)
        assertTrue(toastShown("圖片無法讀取"))
        assertFalse(backend.users["TRIP5"]!!.has("avatar"))

        val picked = File(main.cacheDir, "photo.png")
        // A 400×300 PNG as the picked photo.
        picked.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick(picked)
        waitFor("avatar stored") { backend.users["TRIP5"]!!.has("avatar") }
        val bytes = Base64.decode(backend.users["TRIP5"]!!.getString("avatar"), Base64.DEFAULT)
        val sent = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The image is scaled to 100 px wide with its aspect ratio kept: 300 × 100 / 400 = 75 px
        // high.
        assertEquals(100, sent.width)
        assertEquals(75, sent.height)
        // A JPEG stream starts with the byte 0xFF, so this checks the upload was re-encoded as
        // JPEG.
        assertEquals(0xFF.toByte(), bytes[0])
        waitFor("avatar shown") { page.requireView().findViewById<android.widget.ImageView>(R.id.im1).drawable != null }
    }
}
