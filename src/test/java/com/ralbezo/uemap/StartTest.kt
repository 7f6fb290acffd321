/*
 * Follows a first start without permissions: the permission dialog appears and 重新檢查 asks again
 * until the permissions are granted. Only then is ube_1006.db copied into filesDir, the database
 * opened and the map shown. Fifty reads plus forced garbage collection check through CloseGuard
 * that no Cursor is left unclosed.
 */
package com.ralbezo.uemap

import android.os.Looper
import com.ralbezo.uemap.UbeTestSupport.dialogTitle
import com.ralbezo.uemap.UbeTestSupport.grant
import com.ralbezo.uemap.UbeTestSupport.idle
import com.ralbezo.uemap.UbeTestSupport.newActivity
import com.ralbezo.uemap.UbeTestSupport.press
import com.ralbezo.uemap.UbeTestSupport.start
import com.ralbezo.uemap.UbeTestSupport.toastShown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCloseGuard
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun asksForPermissionsUntilGrantedThenCopiesTheDatabaseAndShowsTheMap() {
        val controller = newActivity()
        val main = start(controller)
        assertEquals("存儲空間及位置權限", dialogTitle(main))
        // No database is copied before the permissions are granted.
        assertFalse(File(main.filesDir, "ube_1006.db").exists())

        press(main, "重新檢查")
        assertEquals("still missing: asked again", "存儲空間及位置權限", dialogTitle(main))
        assertTrue(main.ube_dialog!!.isShowing)

        grant()
        press(main, "重新檢查")
        assertTrue(File(main.filesDir, "ube_1006.db").exists())
        assertTrue(toastShown("資料庫正常"))
        assertNotNull(main.ube_db)
        // Any cursor left open by these reads would be reported by CloseGuard once garbage
        // collection and finalisation run.
        repeat(50) { main.ube_kv("GET", "BASE", "", "test") }
        repeat(3) { System.gc(); System.runFinalization() }
        assertFalse("cursors closed", ShadowCloseGuard.getErrors().any { it.message.orEmpty().contains("Cursor") })
        // No init has run, so BASE is still empty.
        assertEquals("", main.ube_kv("GET", "BASE", "", "test"))
        val map = main.supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_MAP") as ube_map
        idle()
        assertNotNull(map.map)
        // There is no @After here, so the activity is torn down at the end of the test.
        controller.pause().stop().destroy()
    }
}
