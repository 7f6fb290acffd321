/*
 * Click handler for the H3 layer dialog. It removes every drawn H3 polygon, then stores and
 * redraws h3 mode 2 or 3 according to the tag.
 */
package com.ralbezo.uemap

import android.view.View

internal class UbeMapH3Click(private val ubeMap: ube_map) : (View) -> Unit {
    override fun invoke(bt: View) {
        ubeMap.main.ube_dialog?.dismiss()
        // The keys are copied to a list first, so entries can be removed from the map while
        // looping.
        val titlePool = ubeMap.map_h3_polygon.keys.toList()
        for (title in titlePool) {
            ubeMap.map_h3_polygon[title]?.remove()
            ubeMap.map_h3_polygon.remove(title)
        }
        if (bt.tag == "我的接單熱地圖") {
            ubeMap.map_marker_status.put("h3", 2)
            ubeMap.ube_map_marker("h3", 2)
        } else if (bt.tag == "即時周邊營業中餐廳") {
            ubeMap.map_marker_status.put("h3", 3)
            ubeMap.ube_map_marker("h3", 3)
        }
    }
}
