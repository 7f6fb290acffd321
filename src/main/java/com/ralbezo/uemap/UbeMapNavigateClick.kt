package com.ralbezo.uemap

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View

internal class UbeMapNavigateClick(private val ubeMap: ube_map, private val la: Int, private val lo: Int) : (View) -> Unit {
    override fun invoke(bt: View) {
        ubeMap.main.ube_dialog?.dismiss()
        if (bt.tag == "導航") {
            // Coordinates are stored as integers scaled by 10000, so 251234 becomes 25.1234
            // degrees.
            val gmmIntentUri = Uri.parse("google.navigation:q=${la / 10000.0},${lo / 10000.0}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            // Pinning the Maps package makes startActivity throw if that app is missing, so that
            // case only gets a message.
            mapIntent.setPackage("com.google.android.apps.maps")
            try {
                ubeMap.startActivity(mapIntent)
            } catch (e: ActivityNotFoundException) {
                ubeMap.main.ube_toast("找不到 Google 地圖")
            }
        }
        else if (bt.tag == "關閉") {
        }
    }
}
