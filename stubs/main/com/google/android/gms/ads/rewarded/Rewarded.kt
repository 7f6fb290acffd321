// Stand-in for Google Mobile Ads' rewarded ads (an ad service, which is not rebuilt here): an ad
// always loads, and showing it earns the reward. When the system property uemap.ads.ssv names a
// server-side-verification callback address, it is called first with the ad's custom data and
// user id, as the real ad service calls the app's backend.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ServerSideVerificationOptions private constructor(val customData: String, val userId: String) {
    class Builder {
        private var customData = ""
        private var userId = ""
        fun setCustomData(data: String) = apply { customData = data }
        fun setUserId(id: String) = apply { userId = id }
        fun build() = ServerSideVerificationOptions(customData, userId)
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class RewardedAd private constructor(private val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var verification: ServerSideVerificationOptions? = null

    fun setServerSideVerificationOptions(options: ServerSideVerificationOptions) { verification = options }

    fun show(activity: Activity, listener: () -> Unit) {
        val main = Handler(Looper.getMainLooper())
        val callback = System.getProperty("uemap.ads.ssv")
        val options = verification
        if (callback.isNullOrEmpty() || options == null) {
            main.post { listener() }
            return
        }
        Thread {
            val query = "ad_unit=" + URLEncoder.encode(adUnitId, "UTF-8") +
                "&custom_data=" + URLEncoder.encode(options.customData, "UTF-8") +
                "&user_id=" + URLEncoder.encode(options.userId, "UTF-8") + "&reward_amount=1"
            val connection = URL("$callback?$query").openConnection() as HttpURLConnection
            try {
                connection.responseCode
            } finally {
                connection.disconnect()
            }
            main.post { listener() }
        }.start()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { callback.onAdLoaded(RewardedAd(adUnitId)) }
        }
    }
}
