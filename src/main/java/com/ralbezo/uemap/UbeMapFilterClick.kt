/*
 * Click handler for the station filter dialog. Each recognised tag sets one of the gas, gogoro and
 * ionex flags in map_marker_status to 1 and the other two to 0; the cancel tag sets all three to
 * 0. The handler then recolours the filter button (bt5, bt5im) and redraws all three marker layers
 * from the stored flags.
 */
package com.ralbezo.uemap

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView

internal class UbeMapFilterClick(private val ubeMap: ube_map, private val bt5im: ImageView, private val bt5: CardView) : (View) -> Unit {
    override fun invoke(bt: View) {
        ubeMap.main.ube_dialog?.dismiss()
        if (bt.tag == "中油加油站") { ubeMap.map_marker_status.put("gas", 1)    ; ubeMap.map_marker_status.put("gogoro", 0) ; ubeMap.map_marker_status.put("ionex", 0) }
        else if (bt.tag == "gogoro換電站") { ubeMap.map_marker_status.put("gas", 0)    ; ubeMap.map_marker_status.put("gogoro", 1) ; ubeMap.map_marker_status.put("ionex", 0) }
        else if (bt.tag == "ionex換電站") { ubeMap.map_marker_status.put("gas", 0)    ; ubeMap.map_marker_status.put("gogoro", 0) ; ubeMap.map_marker_status.put("ionex", 1) }
        else if (bt.tag == "取消顯示") { ubeMap.map_marker_status.put("gas", 0)    ; ubeMap.map_marker_status.put("gogoro", 0) ; ubeMap.map_marker_status.put("ionex", 0) }
        // Only the cancel tag restores the plain icon and dark tint. Every other tag, including an
        // unrecognised one, shows the enabled icon and green tint.
        if (bt.tag == "取消顯示") {
            bt5im.setImageResource(R.drawable.gasele); bt5.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1F2B31"))
        } else {
            bt5im.setImageResource(R.drawable.gasele_enable); bt5.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#63DC99"))
        }
        // The !! requires all three keys to be present in map_marker_status. The branches above
        // write them for every recognised tag.
        ubeMap.ube_map_marker("gas", ubeMap.map_marker_status["gas"]!!)
        ubeMap.ube_map_marker("gogoro", ubeMap.map_marker_status["gogoro"]!!)
        ubeMap.ube_map_marker("ionex", ubeMap.map_marker_status["ionex"]!!)
    }
}
