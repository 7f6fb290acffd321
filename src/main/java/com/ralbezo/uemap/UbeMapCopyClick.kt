/*
 * Click handler for the value-token dialog. After dismissing the dialog, it either copies the
 * stored VALUE_TOKEN through ube_copy, or starts a rewarded ad whose extra string carries that
 * token.
 */
package com.ralbezo.uemap

import android.view.View
import java.util.UUID

internal class UbeMapCopyClick(private val ubeMap: ube_map) : (View) -> Unit {
    override fun invoke(bt: View) {
        ubeMap.main.ube_dialog?.dismiss()
        if (bt.tag == "複製") {
            ubeMap.main.ube_copy(
                ubeMap.main.ube_kv(
                    "GET",
                    "VALUE_TOKEN",
                    "",
                    "複製價值密碼"
                )
            )
        } else if (bt.tag == "增加") {
            var vt = ubeMap.main.ube_kv("GET", "VALUE_TOKEN", "", "觀看廣告")
            // An empty GET result means no token is stored yet, so a random UUID is saved and the
            // SET call's return value becomes the token.
            if (vt == "") {
                vt = UUID.randomUUID().toString()
                vt = ubeMap.main.ube_kv("SET", "VALUE_TOKEN", vt, "觀看廣告無價值密碼所產生")
            }
            // When the reward finishes, UbeMapRewardCallback runs.
            ubeMap.main.ube_reward("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", "...TimeAdReward.." + vt, UbeMapRewardCallback(ubeMap))
        }
    }
}
