/*
 * Click handler that dismisses the main activity's open dialog, whichever button was tapped.
 */
package com.ralbezo.uemap

import android.view.View

internal class UbeMapCloseClick(private val ubeMap: ube_map) : (View) -> Unit {
    override fun invoke(bt: View) {
        ubeMap.main.ube_dialog?.dismiss()
        if (bt.tag == "關閉") {
        }
    }
}
