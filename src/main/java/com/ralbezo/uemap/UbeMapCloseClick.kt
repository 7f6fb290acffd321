package com.ralbezo.uemap

internal class UbeMapCloseClick(private val ubeMap: ube_map) : Function1<android.view.View, kotlin.Unit> {
    override fun invoke(bt: android.view.View) {
        // The dialog is always dismissed, whatever the button tag.
        ubeMap.main.ube_dialog?.dismiss()
        if (bt.tag == "關閉") {
        }
    }
}
