/*
 * Runs the app's single activity. ube_main_work is a startup chain that checks permissions, opens
 * a bundled SQLite database, records a shared trip token, resolves the API base from an init JSON,
 * starts ads and push messaging, loads a local guide page in a WebView, and finally starts a
 * 30-second polling thread. Network traffic goes through ube_grab, a raw OkHttp request, which
 * ube_api wraps: ube_api adds the app version and tokens kept in the ube_kv table, then hands the
 * inner "api" object to callers on the UI thread. Each poll stores its result, refreshes the map
 * and user fragments, and pulls new points page by page into ube_points. The database must be open
 * (step 2) before ube_kv works, and ube_base must be set (step 4) before API calls reach the right
 * host.
 */
package com.ralbezo.uemap

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.webkit.WebViewAssetLoader

import com.google.android.flexbox.FlexboxLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fields below are read and written from the UI thread, from OkHttp callback threads and from the
 * polling thread.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Null until step 2 opens the copied file. Until then ube_sql returns an empty array, so a
     * ube_kv GET yields "" and a SET writes nothing.
     */
    var ube_db: SQLiteDatabase? = null          //資料庫
    /**
     * One dialog slot shared by ube_dialog and ube_dialog_user. Each call dismisses whatever is
     * here before replacing it, so only one of their dialogs shows at a time.
     */
    var ube_dialog: Dialog? = null              //彈窗
    /**
     * Set in step 99. onDestroy interrupts it to break out of its 30-second sleep.
     */
    var ube_loop: Thread? = null                //loop 的執行緒
    /**
     * Refreshed from the package's longVersionCode on every ube_api call and sent as "an_" plus
     * this number. It stays at its last value, 0 at first, if the lookup throws.
     */
    var ube_version:Long = 0;                   //app版本
    /**
     * Assigned in step 7 from the layout's main_web view.
     */
    var ube_webview:WebView? = null;            //播放影像的工具
    /**
     * Kept so onDestroy can unregister the receiver registered in onCreate.
     */
    var ube_receiver:BroadcastReceiver? = null  //推播廣播接收，關閉時註銷

    /**
     * Mirrors the current dialog's text field. It is reset to "" when a dialog is built and
     * updated after each edit, and button handlers read it to get what was typed.
     */
    var ube_dialog_input = ""                   //彈窗輸入內容

    //開發選項
    var ube_db_version  = 1006                         //資料庫版本
    /**
     * Fetched once in step 4. Its JSON must carry an "api" string, which becomes ube_base.
     */
    var ube_start       = "https://init.example/init.json"    //預設初始端點

    /**
     * Host and path without a scheme, ending in "/". For example, api "api.example/v1" gives
     * "api.example/v1/", and ube_api adds http or https. It stays empty until step 4 succeeds,
     * which is why step 3 skips polling while it is empty.
     */
    var ube_base = ""                           //初始端點被分析到的正確位置
    /**
     * Condition of the polling loop; cleared in onDestroy.
     */
    var ube_loop_keep = true                    //保持loop
    /**
     * Sets up the window, registers the push receiver, adds the map fragment and starts the
     * startup chain at step 1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        try {
            // Wrapped in a try so a missing action bar cannot stop start-up.
            supportActionBar?.hide()
        }catch( error:NullPointerException){}


        //設定底下狀態列顏色
        window.navigationBarColor = Color.BLACK

        //保持螢幕開啟的狀況
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        //設定直向
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        //設定 back 返回
        this.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // popBackStack is queued, not immediate, so the count read next is still the count
            // before the pop. The activity therefore finishes only when there was nothing left to
            // pop.
            override fun handleOnBackPressed() {
                supportFragmentManager.popBackStack()
                if(supportFragmentManager.backStackEntryCount == 0) {

                    finish()
                }

            }
        })

        // Parses broadcast strings of the form segment...segment, where each segment is
        // name..value. For example, "FireBaseToken..abc...FireBaseData..show_toast||Hi" stores abc
        // as FCM_TOKEN and shows a toast reading Hi.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                System.out.println("廣播接收: ${intent?.getStringExtra("a")} " )
                if(intent != null) {
                    intent.getStringExtra("a")?.let {
                        Log.e("ube", "廣播接收: $it" )
                        // A message with no "..." at all is ignored, even if it holds a single
                        // well-formed segment.
                        if (it.contains("...")) {
                            var all = it.split("...")
                            for (i in all) {
                                if (i.contains("..")) {
                                    var inside = i.split("..")
                                    // Segments without a value part are skipped. Only the first
                                    // two pieces are used, so a value that itself contains ".." is
                                    // cut at that point.
                                    if (inside.size >= 2) {
                                        when( inside[0]) {
                                            "FireBaseToken" -> {
                                                // Writes through ube_kv, so this persists only after
                                                // step 2 has opened the database.
                                                ube_kv("SET", "FCM_TOKEN", inside[1], "背景觸發更新FCM_TOKEN")
                                            }
                                            "FireBaseData" -> {
                                                // The payload is type||text; for example,
                                                // show_toast||Hi shows Hi. Text after a second || is
                                                // dropped.
                                                if (inside[1].contains("||")) {
                                                    var data = inside[1].split("||")
                                                    if (data.size >= 2) {
                                                        when (data[0]) {
                                                            "show_notification" -> {
                                                            }
                                                            "do_task" -> {
                                                            }
                                                            "show_toast" -> {
                                                                this@MainActivity.runOnUiThread {
                                                                    ube_toast(data[1])
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        //註冊廣播
        registerReceiver(receiver, IntentFilter("com.ralbezo.uemap.broadcast"), RECEIVER_NOT_EXPORTED)
        // Registered as not exported, so broadcasts from other apps do not reach it. The reference
        // is kept for unregistering in onDestroy.
        ube_receiver = receiver


        // The tag FRAGMENT_UBE_MAP is the key ube_loop_ask and ube_sync_point use to find this
        // fragment and make it redraw.
        supportFragmentManager.beginTransaction()
            .add(R.id.main_frame,ube_map(),"FRAGMENT_UBE_MAP")
            .commit()

        //初始化
        ube_main_work(1)

    }


    /**
     * Handles text shares that arrive while the activity already exists; step 3 runs the same
     * extraction for a share that started the activity. Text ending in "share_token=XYZ&lang=en"
     * gives XYZ. A trip link path with no share_token gives everything after the path prefix.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        when (intent.action) {
            Intent.ACTION_SEND -> {
                if ("text/plain" == intent.type) {
                    var shareToken = ""
                    var uberLink =
                        intent.getStringExtra(Intent.EXTRA_TEXT).toString()
                    if (uberLink.contains("trip.uber.com/")) {
                        var tr = uberLink.split("trip.uber.com/")
                        if (tr.size >= 2) {
                            shareToken = tr[1]
                        }
                    }
                    // Checked after the trip path, so a share_token parameter wins when both are
                    // present.
                    if (uberLink.contains("share_token=")) {
                        var tr = uberLink.split("share_token=")
                        if (tr.size >= 2) {
                            shareToken = tr[1]
                            if (tr[1].contains("&")) {
                                shareToken = tr[1].split("&")[0]
                            }
                        }
                    }

                    // The stored token is sent as "share" in every later ube_api body. Here the
                    // poll runs at once even when ube_base is still empty.
                    if (shareToken != "") {
                        ube_kv("SET", "SHARE_TOKEN", shareToken, "接收到分享 token")
                        ube_toast("已接收分享行程")
                        ube_loop_ask {}
                    }
                }
            }

        }
    }




    //app 關閉時 loop 也要關閉
    override fun onDestroy() {
        // Clearing the flag stops the loop at its next check, and the interrupt cuts short a sleep
        // in progress. An HTTP call already enqueued still completes and runs its callback.
        super.onDestroy()
        ube_loop_keep = false
        ube_loop?.interrupt()
        ube_receiver?.let { unregisterReceiver(it) }
    }

    /**
     * Startup state machine. Each step does its work and then calls the next step, either directly
     * or from a callback. Steps 2 to 99 first re-check permissions and fall back to step 1 if any
     * is missing. step is compared by equality against Int literals, so callers must pass an Int;
     * 1L or 1.0 matches no branch. A failure in step 4 ends the chain without starting a later
     * step.
     */
    fun ube_main_work(step: Number) {
        //1 檢查權限
        //2 檢查資料庫是否存在並決定是否複製過去
        //3 處理分享進來的行程連結
        //4 分析可用端點
        //5 顯示廣告
        //6 取得 FCM token
        //7 載入導覽網頁
        //99 啟動 loop
        if (step == 1) {
            // When ube_check_permission returns false it has already fired the system request. The
            // dialog's only button re-runs this step, which checks and requests again.
            if(ube_check_permission() == false) {
                this.ube_dialog(
                    "存儲空間及位置權限",
                    "UBE地圖APP需要使用儲存空間及位置的權限才能正常運作喔！按下打勾申請或檢查權限！",
                    null,
                    arrayOf("重新檢查"),
                    false
                ) {
                    // The dialog cannot be cancelled, so this dismiss is the only way it closes.
                    ube_dialog?.dismiss()
                    if (it.tag == "重新檢查") {
                        ube_main_work(1)
                    }
                }
            }else{
                ube_main_work(2)
            }
        } else if (step == 2) {
            if (!ube_check_permission()) {
                ube_main_work(1)
            } else {
                //檢查是否存在
                val ube_db_file = File(filesDir, "ube_"+ube_db_version+".db")

                //如果不存在，從 assets 複製到本地端
                if (!ube_db_file.exists()) {
                    // The file name carries ube_db_version, so raising that number (for example,
                    // 1006 to 1007) copies the bundled ube_client.db afresh under a new name. The
                    // old file stays where it is.
                    this.ube_toast("資料庫不存在，進行複製中")
                    // 將資料庫檔案複製到應用程式的內部存儲中
                    val inputStream: InputStream = this.assets.open("ube_client.db")
                    val outputStream = FileOutputStream(ube_db_file)

                    // Copies in 8 KB chunks until read reports the end of the stream.
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                        outputStream.write(buffer, 0, bytesRead)
                    }

                    inputStream.close()
                    outputStream.close()
                }

                // If opening throws, the file is deleted and this step re-runs after 2 s, which
                // copies the asset again. If opening keeps failing, this repeats every 2 s.
                try {
                    //資料都 ok 的話，開啟他
                    this.ube_db =
                        SQLiteDatabase.openOrCreateDatabase(ube_db_file, null)
                    this.ube_toast("資料庫正常")
                    ube_main_work(3)
                } catch (error: Exception) {
                    this.ube_toast("資料庫錯誤，嘗試刪除")
                    ube_db_file.delete()
                    Handler().postDelayed({
                        ube_main_work(2)
                    }, 2000)
                }
            }
        } else if (step == 3) {
            var acting = true
            if (!ube_check_permission()) {
                ube_main_work(1)
                acting = false
            }
            if (acting) {

                // Reads the intent that started the activity, so a share that launched the app is
                // handled here rather than in onNewIntent.
                if (intent?.action == Intent.ACTION_SEND) {
                    if ("text/plain" == intent.type) {
                        var shareToken = ""
                        var uberLink =
                            intent?.getStringExtra(Intent.EXTRA_TEXT).toString()
                        if (uberLink.contains("trip.uber.com/")) {
                            var tr = uberLink.split("trip.uber.com/")
                            if (tr.size >= 2) {
                                shareToken = tr[1]
                            }
                        }
                        if (uberLink.contains("share_token=")) {
                            var tr = uberLink.split("share_token=")
                            if (tr.size >= 2) {
                                shareToken = tr[1]
                                if (tr[1].contains("&")) {
                                    shareToken = tr[1].split("&")[0]
                                }
                            }
                        }

                        if (shareToken != "") {
                            ube_kv("SET", "SHARE_TOKEN", shareToken, "接收到分享 token")
                            ube_toast("已接收分享行程")
                            //端點尚未初始化時，交給第 99 步的 loop 查詢
                            if (ube_base != "") ube_loop_ask {}
                        }
                    }
                }

                ube_main_work(4)
            }
        } else if (step == 4) {

            var acting = true
            if (!ube_check_permission()) {
                ube_main_work(1)
                acting = false
            }
            if (acting) {
                //抓取初始端點，或者說一個入口的概念
                ube_grab(ube_start, "get", JSONObject(),JSONObject(),JSONObject(),"初始化網域") {
                    //取得可用的端點，後續與本體溝通會使用到；回應不是含 api 的 JSON 時停在此步
                    try {
                        // The init response must parse as JSON with a string "api". Anything else
                        // shows the failure toast and returns without starting step 5.
                        var init = JSONObject(it)
                        ube_base = init.getString("api") + "/"
                    } catch (error: Exception) {
                        ube_toast("初始化失敗")
                        return@ube_grab
                    }



                    ube_kv("SET","BASE", (if(ube_base.contains("10.0") || ube_base.contains("192.168")){"http://"}else{"https://"})+ube_base,"儲存初始化網域")

                    //確認可用後顯示訊息
                    ube_toast("初始化成功")

                    // ube_grab's handler runs on the OkHttp callback thread, so the next step is
                    // posted to the UI thread, where the ad view is touched.
                    runOnUiThread() {

                        ube_main_work(5)
                    }
                }

            }

        } else if (step == 5) {

            var acting = true
            if(ube_check_permission() == false) {
                ube_main_work(1)
                acting = false
            }
            if(acting){
                // Initialization starts without waiting for its callback, and the banner request
                // is made right after.
                MobileAds.initialize(this){}
                var ad_view: AdView = findViewById(R.id.main_ad)
                var adRequest = AdRequest.Builder().build()
                ad_view.loadAd(adRequest)
                ad_view.adListener = object : AdListener() {}

                    //載入完成後進行下一步
                   this@MainActivity.runOnUiThread() {
                       // Step 6 is posted as soon as the banner load is requested, so the chain
                       // does not wait for the ad to arrive.
                       ube_main_work(6)
                   }
                
            }
        } else if (step == 6) {
            var acting = true
            if(ube_check_permission() == false) {
                ube_main_work(1)
                acting = false
            }
            if(acting){
                // The token fetch is asynchronous. The listener stores the token as FCM_TOKEN
                // whenever it completes, while step 7 is posted right away below. ube_api includes
                // "fcm" only in calls made after that write.
                FirebaseMessaging.getInstance().setAutoInitEnabled(true)
                FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->

                    if (!task.isSuccessful) {
                        Log.e("ube", "FCM: 取得裝置 Token 失敗 ${task.exception}")
                        return@OnCompleteListener
                    }
                    val deviceToken = task.result
                    Log.e("ube","取得裝置 firebase device token 成功")

                    ube_kv("SET","FCM_TOKEN",deviceToken.toString(),"初始化獲得的FCM_TOKEN")
                })

                this@MainActivity.runOnUiThread() {
                    ube_main_work(7)
                }
            }


        } else if (step == 7){
            // Sets up the guide WebView: transparent, no zoom, no scroll bars or scrolling,
            // JavaScript on, and pages served from the app's assets.
            ube_webview = findViewById(R.id.main_web)

            ube_webview?.apply {
                setBackgroundColor(Color.TRANSPARENT)
                setLayerType(View.LAYER_TYPE_SOFTWARE, null) // 重要
                settings.setSupportZoom(false)
                settings.builtInZoomControls = false
                settings.displayZoomControls = false

                //不顯示滾動條，否則會像個網頁似的
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                //不讓他捲動
                isScrollContainer = false
                settings.loadsImagesAutomatically = false
                //防止過度滾動
                overScrollMode = View.OVER_SCROLL_NEVER

                //設置 WebView
                settings.javaScriptEnabled = true

                val assetLoader = WebViewAssetLoader.Builder()
                    .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this@MainActivity))
                    .build()

                //由 assets 提供本地網頁
                webViewClient = object : WebViewClient() {
                    // Every request goes through the loader. For paths it does not handle it
                    // returns null, and the WebView then loads them itself.
                    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                        return assetLoader.shouldInterceptRequest(request.url)
                    }
                }

                //接受回應使用
                addJavascriptInterface(object {
                    // Exposed to page scripts as window.ubemap.postMessage(json), where json is a
                    // string such as {"func":"toast","data":{"text":"Hi"}}. Calls arrive on a
                    // WebView background thread, so view changes are posted to the UI thread.
                    @JavascriptInterface
                    fun postMessage(message: String) {
                        val jsonObject = JSONObject(message)
                        val func = jsonObject.getString("func")
                        when(func){
                            "hidden_full" -> {
                                this@MainActivity.runOnUiThread(){
                                    // Fades the WebView out over 300 ms and sets it GONE only when
                                    // the fade ends.
                                    this@apply.animate()
                                        .alpha(0f)
                                        .setDuration(300)
                                        .withEndAction {
                                            this@apply.visibility = View.GONE // 動畫完成後才設為 GONE
                                        }
                                        .start()
                                }
                            }
                            "set_kv_sys" -> {
                                // optString returns "" for a missing field, so key and value are
                                // null only when data itself is absent. An empty key is still
                                // written.
                                val data = jsonObject.optJSONObject("data")
                                val key = data?.optString("key")
                                val value = data?.optString("value")
                                if (key != null && value != null) {
                                    ube_kv_sys("SET", key, value, "JS 執行系統鍵值設定")
                                }
                            }
                            "toast" -> {
                                val data = jsonObject.optJSONObject("data")
                                val text = data?.optString("text")
                                if (text != null) {
                                    ube_toast(text)
                                }
                            }
                        }
                    }
                }, "ubemap");


                // Loads assets/js/full.html through the asset loader above.
                loadUrl("https://appassets.androidplatform.net/assets/js/full.html")
                // The page still loads, but stays hidden once its script has set done_guide to "1"
                // through set_kv_sys.
                if(ube_kv_sys("GET", "done_guide","", "查詢教學是否已完成") == "1"){
                    this.visibility = View.GONE
                }
                this@MainActivity.runOnUiThread(){
                    ube_main_work(99)
                }
            }
        } else if (step == 99){
            var acting = true
            if (!ube_check_permission()) {
                ube_main_work(1)
                acting = false
            }
            if (acting) {

                // Polls right away and then every 30 s on this background thread, so ube_loop_ask
                // and its database reads run off the UI thread. An interrupt during sleep restores
                // the thread's interrupt flag and leaves the loop.
                ube_loop = object : Thread() {
                    override fun run() {
                        while (ube_loop_keep) {
                            ube_loop_ask {}

                            try {
                                sleep(30000)
                            } catch (e: InterruptedException) {
                                currentThread().interrupt()
                                break
                            }

                        }
                    }
                }
                ube_loop?.start()
            }
        }
    }

    /**
     * Pulls points newer than the latest stored time, one page per call. Each page is written to
     * ube_points, and the method calls itself with the running total until a page comes back
     * empty. For example, pages of 50, 20 and 0 toast 50, then 70, then the done message, and the
     * map redraws. total counts only the current run.
     */
    fun ube_sync_point(total:Int = 0 ){
        val lastPoints = ube_sql(
            """
            SELECT time
            FROM ube_points 
            ORDER BY time DESC
            LIMIT 1
        """.trimIndent()
        )

        // ube_sql returns every column as a string, and optInt converts it. An empty table gives
        // 0, so the first request asks for everything after time 0.
        val last: Int = if (lastPoints.length() > 0) {
            val lastPoint = lastPoints.getJSONObject(0)
            lastPoint.optInt("time", 0)
        } else {
            0
        }

        // The callback comes through ube_api's handler, so it and its inserts run on the UI
        // thread.
        ube_api(ube_base+"ube_api/point",JSONObject().apply { put("time",last) },"同步點位"){
            // Expects data to be an object keyed by time, each value an array [la, lo, type,
            // more].
            if(it.getInt("code") == 200){
                val data = it.getJSONObject("data")
                val keys = data.keys()

                var i = 0
                while (keys.hasNext()) {
                    val key = keys.next();
                    i += 1
                    val entry = data.getJSONArray(key)
                    // Only more is quoted, with single quotes doubled. The key goes in bare, and
                    // the three numbers come from optInt, which turns missing or non-numeric
                    // entries into 0.
                    var sql = """
                        INSERT OR REPLACE INTO ube_points(time, la, lo, type, more)
                        VALUES(
                        $key, 
                        ${entry.optInt(0,0)}, 
                        ${entry.optInt(1,0)}, 
                        ${entry.optInt(2,0)},
                        '${entry.optString(3,"").replace("'", "''")}')
                    """.trimIndent()
                    ube_sql(sql)
                }

                if( i > 0 ){
                    ube_toast("已同步 ${total+i} 個點位")
                    ube_sync_point(total+i)
                }else{
                    if(total>0){
                        ube_toast("完成同步")
                        // The cast throws if no fragment holds that tag or if it is not a ube_map.
                        val fragment = this@MainActivity.supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_MAP")
                        (fragment as ube_map).ube_map_init()
                    }
                }
            }

        }
    }

    //權限狀態 與 認證狀態、端點查詢
    fun ube_loop_ask(done: () -> Unit){

        // Posts an empty body, which ube_api fills with the app version and the share, value, fcm
        // and sign tokens. On a 200 answer the data object is saved as LOOP, both fragments are
        // asked to redraw, and done then runs on the UI thread. A failed or non-200 call never
        // reaches this block, so done is not called.
        ube_api(ube_base+"ube_api/loop",JSONObject(),"循環查詢"){
            if(it.getInt("code") == 200){
                val data = it.getJSONObject("data")

                ube_kv("SET", "LOOP", data.toString(), "儲存循環查詢")

                //刷新地圖與會員顯示
                try {
                    // Either fragment may be absent. A failed cast is swallowed, so one missing
                    // fragment does not stop the other refresh or the point sync.
                    val fragment = supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_MAP")
                    (fragment as ube_map).ube_map_init()
                }catch(error:Exception){}
                try {
                    val fragment2 = supportFragmentManager.findFragmentByTag("FRAGMENT_UBE_USER")
                    (fragment2 as ube_user).ube_user_init()
                }catch(error:Exception){}

                // Points are synced only when data.user is a non-empty object.
                if(data.has("user") && data.getJSONObject("user").length() > 0){
                    //如果已有 user 的話，移取資料
                    ube_sync_point()
                }
            }
            this@MainActivity.runOnUiThread() {
                done()
            }
        }

    }



    //可自訂路由、cookie、headers、postData 的 call
    fun ube_grab(url: String, method: String, headers:JSONObject,cookie: JSONObject?, data: JSONObject, reason:String?, handle: (String) -> Unit){

        // Builds and enqueues one OkHttp request. The start time here feeds the duration in the
        // response log. handle receives the body text ("" if there is none) on OkHttp's callback
        // thread, whatever the HTTP status.
        val time= System.nanoTime()

        val request = Request.Builder()
        if (cookie != null) {
            // Cookie pairs become a single header; for example, {a:1,b:2} gives "a=1; b=2". An
            // empty cookie object still adds an empty Cookie header.
            val cookieBuilder = StringBuilder()
            val keys = cookie.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = cookie.getString(key)
                cookieBuilder.append("$key=$value; ")
            }
            if (cookieBuilder.isNotEmpty()) {
                // Drops the trailing "; " left by the last pair.
                cookieBuilder.setLength(cookieBuilder.length - 2)
            }
            request.addHeader("Cookie", cookieBuilder.toString())
        }

        val headerKeys = headers.keys()
        while (headerKeys.hasNext()) {
            val key = headerKeys.next()
            val value = headers.getString(key)
            request.addHeader(key, value)
        }

        var url_method = ""

        // "post" sends data as a JSON body. A method other than post or get sends a bodiless GET
        // with no query.
        if (method == "post") {
            val jsonString = data.toString()
            request.post(jsonString.toRequestBody("application/json; charset=utf-8".toMediaType()))
        }

        if (method == "get") {
            // "get" appends data as a query: {x:1,y:2} gives ?x=1&y=2, while an empty object
            // leaves a bare ?.
            var re = StringBuilder("?")
            var first = true
            val keys = data.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (first == false) {
                    re.append("&")
                }
                re.append("$key=${data.get(key)}")
                first = false
            }
            url_method = re.toString()
        }

        request.url(url + url_method)


        // A new client is built for every call.
        val client = OkHttpClient()

        val call = client.newCall(request.build())
        call.enqueue(object : Callback {
            // Only a toast and a log; handle is not called, so a caller waiting on it receives
            // nothing.
            override fun onFailure(call: Call, e: IOException) {
                this@MainActivity.ube_toast("連線失敗 : $reason")
                Log.e("ube", "連線失敗 [$reason] $method $url$url_method $e")
            }

            // Runs for every HTTP status, not just success.
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string() ?: ""
                val ttl = (System.nanoTime() - time) / 1000000L
                Log.e("ube", "連線完成 [$reason] 耗時${ttl}ms $method $url$url_method")
                handle(body)
            }
        })
    }

    //初始化API 使用的 API 端點
    fun ube_api(url: String,post_json: JSONObject?,reason: String?,handle: (JSONObject) -> Unit){

        // Wraps ube_grab for the app's own API. It adds app_version to the query, copies post_json
        // and adds the tokens, picks http or https, posts JSON, and on code 200 hands the inner
        // "api" object to handle on the UI thread.
        try{
            ube_version = this.packageManager.getPackageInfo(this.packageName, 0).longVersionCode
        }catch(error: Exception){
        }

        // For example, api.example/v1/ube_api/loop with version 12 becomes
        // api.example/v1/ube_api/loop?app_version=an_12. A url that already has ? gets
        // &app_version instead.
        var url = url + if(url.contains("?")){"&"}else{"?"} + "app_version=an_" + ube_version

        val time= System.nanoTime()

        val postData = JSONObject()
        // With a null post_json the body stays an empty object, without the version or any token.
        if(post_json != null) {
            val keys = post_json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                postData.put(key, post_json.get(key))
            }

            postData.put("app_version", "an_" + ube_version)

            // These reads hit SQLite on whichever thread calls ube_api.
            val share_token = ube_kv("GET","SHARE_TOKEN","","查詢時一併附上")
            if(share_token != "") {
                postData.put("share", share_token)
            }

            var value_token = ube_kv("GET","VALUE_TOKEN","","查詢時一併附上")
            if(value_token == ""){
                // A random UUID is created on first use and kept in ube_kv, then sent as value on
                // every call.
                value_token = java.util.UUID.randomUUID().toString()
                ube_kv("SET","VALUE_TOKEN",value_token,"產生價值密碼")
            }
            postData.put("value",value_token)


            val fcm_token = ube_kv("GET","FCM_TOKEN","","查詢時一併附上")
            if(fcm_token != ""){
                postData.put("fcm",fcm_token)
            }

            // sign comes from the last response that carried a non-empty api.sign; see below.
            val sign = ube_kv("GET","SIGN","","查詢時一併附上")
            if(sign != ""){
                postData.put("sign",sign)
            }


        }
        // Same address rule as for BASE in step 4: 10.0 or 192.168 anywhere in the url selects
        // http.
        url = (if(url.contains("10.0") || url.contains("192.168")){"http"}else{"https"}) +"://"+url


        var head: JSONObject = JSONObject()
        head.put("Content-Type","application/json")
        ube_grab(url, "post", head,JSONObject(), postData,reason){
            try {
                var json: JSONObject = JSONObject()
                try {
                    json = JSONObject(it)
                } catch (error: Exception) {
                    // A body that fails to parse is retried once with a closing brace appended. If
                    // that also fails, the outer catch shows the error toast.
                    json = JSONObject("$it}")
                }
                // code is read from the top level, but handle receives only the api object, so
                // callers such as ube_loop_ask check that object's own code field.
                if (json.getInt("code") == 200) {

                    json = json.getJSONObject("api")

                    if (json.has("sign")) {
                        val signValue = json.getString("sign")
                        if (signValue.length > 0) {
                            // Stored before handle runs, so any call made from handle already
                            // sends the new sign.
                            ube_kv("SET", "SIGN", signValue, "更新簽名")
                        }
                    }

                    this@MainActivity.runOnUiThread() {
                        handle(json)
                    }
                } else {
                    // Non-200 answers only show a toast; handle is not called.
                    ube_toast("應用發生錯誤: ${json.getInt("code")} $json")
                }
            }catch(error: Exception){
                ube_toast("錯誤來自 : "+reason+" "+error)
                Log.e("ube","錯誤來自 : "+reason+" "+error)
            }

            var ttl = (System.nanoTime() - time)/1000000L
            Log.e("ube", "資料請求 [$reason] 耗時${ttl}ms $url")


        }


    }

    //執行查詢
    @SuppressLint("Range")
    fun ube_sql(_sql: String):JSONArray{
        // Runs any SQL through rawQuery and returns each row as an object mapping column name to
        // string value. getString turns numbers into text and NULL into null, and put with null
        // leaves that key out.
        var rt:JSONArray = JSONArray()
        if (ube_db != null) {
            // rawQuery runs lazily, so the moveToNext call below is what actually executes
            // statements such as INSERT that return no rows.
            val cursor = ube_db?.rawQuery(_sql, null)
            Log.e("ube","資料庫執行 "+_sql)
            while (cursor?.moveToNext() == true) {
                // 在數據表結構不清楚時不能使用，不然可以存入自定義類別。
                val obj = JSONObject()
                cursor.columnNames.forEach { columnName ->
                    val columnIndex = cursor.getColumnIndex(columnName)
                    val columnValue = cursor.getString(columnIndex)
                    obj.put(columnName, columnValue)
                }
                rt.put(obj)

            }
            cursor?.close()
        }
        return rt
    }

    /**
     * Key-value store in SharedPreferences, separate from the SQLite ube_kv table, so it works
     * before the database opens. SET writes with apply and returns the value given. GET returns
     * the stored string, or "" if there is none; any other verb returns "". The WebView's
     * done_guide flag lives here.
     */
    fun ube_kv_sys(go: String,key: String,value: String,reason: String?): String {
        var rt = value
        val sharedPreferences = this.getSharedPreferences("group.com.terr.uemap", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        if(go == "SET"){
            editor.putString(key, value)
            editor.apply()
        }else if(go == "GET"){
            rt = sharedPreferences.getString(key, "") ?: ""
        }else{
            rt = ""
        }

        Log.e("ube","鍵值系統工具 $go [$reason] key: $key find: $rt")

        return rt
    }

    //處理 key value
    fun ube_kv(go:String, key:String, value:String, reason:String?):String{
        // Key-value store in the SQLite table ube_kv, with columns name and vars. GET returns the
        // row's vars, or "" when the row is missing or the database is not yet open. SET upserts
        // and returns the value; SET with an empty key, or any other verb, returns "". Quotes in
        // key and value are doubled for the SQL literal, so it's becomes it''s.
        var find = value
        if(go == "GET"){
            var res = ube_sql("""
                    SELECT * FROM ube_kv 
                    WHERE name = '${key.replace("'", "''")}'
                """.trimIndent())
            if(res.length()>0){
                find = res.getJSONObject(0).optString("vars","")
            }else{
                find = ""
            }
        }else if(go == "SET" && key != ""){
            ube_sql(
                """
                        INSERT OR REPLACE INTO ube_kv(name, vars) 
                        VALUES('${key.replace("'", "''")}', '${find.replace("'", "''")}')
                    """.trimIndent())
        }else {
            find = ""
        }

        Log.e("ube","鍵值工具 ${go} [${reason}] key: "+key)

        return find
    }

    //檢查權限
    fun ube_check_permission():Boolean{

        // On Android 13 and later the check covers notifications, media images and both location
        // permissions. On older versions it covers read and write storage plus both location
        // permissions. All four must be granted.
        var permissions:Int = PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permissions_post_notifications = ActivityCompat.checkSelfPermission(this,Manifest.permission.POST_NOTIFICATIONS)
            val permissions_read_media_images = ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_MEDIA_IMAGES)
            val permissions_access_fine_location = ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)
            val permissions_access_coarse_location = ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)
            permissions = if(
                permissions_read_media_images == PackageManager.PERMISSION_GRANTED
                && permissions_access_fine_location == PackageManager.PERMISSION_GRANTED
                && permissions_access_coarse_location == PackageManager.PERMISSION_GRANTED
                && permissions_post_notifications == PackageManager.PERMISSION_GRANTED){
                PackageManager.PERMISSION_GRANTED
            }else{
                PackageManager.PERMISSION_DENIED
            }

        } else {

            val permissions_read = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            val permissions_write = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val permissions_access_fine_location = ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)
            val permissions_access_coarse_location = ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)
            permissions = if(permissions_read == PackageManager.PERMISSION_GRANTED
                && permissions_write == PackageManager.PERMISSION_GRANTED
                && permissions_access_fine_location == PackageManager.PERMISSION_GRANTED
                && permissions_access_coarse_location == PackageManager.PERMISSION_GRANTED){
                PackageManager.PERMISSION_GRANTED
            }else{
                PackageManager.PERMISSION_DENIED
            }
        }

        if (permissions == PackageManager.PERMISSION_GRANTED) {
            return true;
        }else{
            val REQUEST_PERMISSIONS = 101
            // The request lists all six permissions whatever the version, and the result is not
            // awaited. false is returned at once, and the caller decides when to check again.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS
                ),
                REQUEST_PERMISSIONS
            )
            return false;
        }
    }

    //複製到剪貼簿
    fun ube_copy(text: String) {
        // Puts the text on the clipboard as plain text and confirms with a toast.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("UBE 複製", text)
        clipboard.setPrimaryClip(clip)
        ube_toast("已幫您複製")
    }

    //Toast 顯示
    fun ube_toast(text: String) {
        // Always posted to the UI thread, so it can be called from OkHttp and polling threads; the
        // toast shows centred on screen.
        this.runOnUiThread(){
            val toastContainer = Toast.makeText(this, text, Toast.LENGTH_SHORT)
            toastContainer.setGravity(Gravity.CENTER, 0, 0)
            toastContainer.show()
        }
    }



    //手動加上 on_click 的元件
    fun ube_onclick(target: View,handle: (View)-> Unit) {

        // Returning true on ACTION_DOWN is what makes the view receive the later ACTION_UP. Down
        // vibrates briefly and shrinks the view to 70% around its centre over 200 ms. Up scales it
        // back and only then calls handle, so a press fires on release.
        target.setOnTouchListener { v, event ->
            var handled = false
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    handled = true
                    ube_vib()
                    val animation = ScaleAnimation(
                        1.0f, 0.7f, 1.0f, 0.7f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                    )
                    animation.duration = 200
                    animation.fillAfter = true
                    target.startAnimation(animation)
                }

                MotionEvent.ACTION_UP -> {
                    handled = true
                    val animation = ScaleAnimation(
                        0.7f, 1.0f, 0.7f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                    )
                    animation.duration = 200
                    animation.fillAfter = true
                    target.startAnimation(animation)
                    handle(v)
                }
            }
            handled
        }
    }

    fun ube_vib() {
        // A 3 ms one-shot at default strength, skipped on devices without a vibrator.
        val vibrator = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(3, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    //讓 ad 顯示並獲得獎勵
    fun ube_reward(reward_ad_id:String, bind_data: String, reward_close: ()-> Unit){
        // Loads a rewarded ad for the given unit id and shows it as soon as it loads. bind_data is
        // set as both custom data and user id for server-side verification. reward_close runs
        // after the earned-reward callback or when showing fails. A load failure only shows a
        // toast, and reward_close is not called.
        this.ube_toast("廣告載入中，請稍候。")
        RewardedAd.load(this, reward_ad_id,
            AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    this@MainActivity.ube_toast("該廣告讀取失敗")
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    val serverSideVerificationOptions =
                        ServerSideVerificationOptions.Builder().setCustomData(bind_data).setUserId(bind_data)
                            .build()
                    rewardedAd.setServerSideVerificationOptions(serverSideVerificationOptions)
                    rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            reward_close()
                        }
                    }
                    rewardedAd.show(this@MainActivity) {
                        runOnUiThread() {
                            ube_toast("廣告已播放成功，相關資訊將於 30 秒刷新")
                            reward_close()
                        }
                    }
                }
            })
    }

    /**
     * Returns a copy framed by a border br pixels wide with corner radius bd. Only when br is 0 is
     * the image itself clipped to rounded corners: a black rounded rect is drawn, then the bitmap
     * with SRC_IN keeps only the pixels inside it. The output grows by 2×br each way; 100×80 with
     * br 4 becomes 108×88, with the bitmap at (4,4) and a 4-wide stroke centred on a rect inset by
     * 2 covering the outer 4-pixel band. br_color is parsed even when br is 0, so it must always
     * be a valid colour.
     */
    fun ube_br(br: Float, bd: Float, br_color: String, _bitmap: Bitmap): Bitmap {

        var bitmap = _bitmap

        if(br == 0.0f) {
            val width = bitmap.width
            val height = bitmap.height
            val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)

            val paint = Paint()
            val rect = Rect(0, 0, width, height)

            paint.isAntiAlias = true
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = Color.BLACK

            canvas.drawRoundRect(RectF(rect), bd, bd, paint)

            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, rect, rect, paint)

            bitmap = output
        }

        val parentWidth = bitmap.width.toFloat() + 2f * br
        val parentHeight = bitmap.height.toFloat() + 2f * br

        val output = Bitmap.createBitmap(parentWidth.toInt(), parentHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        var paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        canvas.drawBitmap(bitmap, br, br, paint)

        paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.color = Color.parseColor(br_color)
        if(br == 0.0f) {
            paint.color = Color.TRANSPARENT
        }else{
            paint.color = Color.parseColor(br_color)
        }
        paint.strokeWidth = br
        canvas.drawRoundRect(RectF(br/2, br/2, parentWidth - (br/2.0f), parentHeight - (br/2.0f)), bd, bd, paint)

        return output
    }


    /**
     * Shows a profile-style dialog with a name, three text lines, an optional image and a row of
     * buttons, replacing any dialog in ube_dialog. Each non-empty label becomes a black rounded
     * CardView whose tag is the label, so handle_onclick tells buttons apart by tag. The dialog
     * cannot be cancelled, so a handler has to dismiss it.
     */
    fun ube_dialog_user(nickname:String,t1:String,t2:String,t3:String,image: Bitmap?,button_array: Array<String>, handle_onclick: (View) -> Unit ){

        try {
            ube_dialog?.dismiss()
        }catch(error:Exception){
        }
        ube_dialog = Dialog(this)
        ube_dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        ube_dialog?.setCancelable(false)
        ube_dialog?.setContentView(R.layout.ube_dialog_user)
        ube_dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        ube_dialog?.window?.setDimAmount(0.5f)

        val dialog_user_image:ImageView = ube_dialog!!.findViewById(R.id.dialog_user_image)
        val dialog_user_bt_bar:FlexboxLayout = ube_dialog!!.findViewById(R.id.dialog_user_bt_bar)
        val dialog_user_name:TextView = ube_dialog!!.findViewById(R.id.dialog_user_name)
        val dialog_user_t1:TextView = ube_dialog!!.findViewById(R.id.dialog_user_t1)
        val dialog_user_t2:TextView = ube_dialog!!.findViewById(R.id.dialog_user_t2)
        val dialog_user_t3:TextView = ube_dialog!!.findViewById(R.id.dialog_user_t3)


        dialog_user_name.text = nickname
        dialog_user_t1.text = t1
        dialog_user_t2.text = t2
        dialog_user_t3.text = t3
        if(image != null){dialog_user_image.setImageBitmap(image)}

        for (index in button_array.indices){
            if(button_array[index] != "" ){
                val newButton = CardView(this)


                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.setMargins(8, 8, 8, 8)
                newButton.layoutParams = layoutParams

                newButton.setCardBackgroundColor(Color.parseColor("#000000"))
                newButton.cardElevation = 8f
                newButton.radius = 60f
                newButton.isClickable = true
                newButton.contentDescription = ""
                // Sets the theme's standard press highlight as the foreground; the typed array is
                // recycled right after reading.
                newButton.foreground = this.obtainStyledAttributes(
                    intArrayOf(android.R.attr.selectableItemBackground)
                ).run { getDrawable(0).also { recycle() } }


                var tv = TextView(this)
                tv.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                tv.setTextColor(Color.WHITE)
                tv.setPadding(30, 0, 30, 0)
                tv.text = button_array[index]

                newButton.addView(tv)
                ube_onclick(newButton) { handle_onclick(it) }
                newButton.tag = button_array[index]
                dialog_user_bt_bar.addView(newButton)

            }
        }
        // Only show is posted to the UI thread; the views above are built on the calling thread.
        runOnUiThread(){
            ube_dialog?.show()

        }

    }

    /**
     * Uses the same button scheme as ube_dialog_user, with a title, scrollable content, an image
     * shown only when one is given, and an optional text input. Typed text reaches callers only
     * through ube_dialog_input. For example, step 1 passes one button labelled 重新檢查 and checks
     * it.tag in the handler.
     */
    fun ube_dialog(title:String,content:String,image: Bitmap?,button_array: Array<String>,has_input:Boolean,handle_onclick: (View) -> Unit){
        try {
            ube_dialog?.dismiss()
        }catch(error:Exception){
        }
        ube_dialog = Dialog(this)
        ube_dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        ube_dialog?.setCancelable(false)
        ube_dialog?.setContentView(R.layout.ube_dialog)
        ube_dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        ube_dialog?.window?.setDimAmount(0.5f)

        val dialog_title:TextView = ube_dialog!!.findViewById(R.id.dialog_title)
        val dialog_image:ImageView = ube_dialog!!.findViewById(R.id.dialog_image)
        val dialog_content:TextView = ube_dialog!!.findViewById(R.id.dialog_content)
        val dialog_bt_bar:FlexboxLayout = ube_dialog!!.findViewById(R.id.dialog_bt_bar)
        var dialog_input:EditText = ube_dialog!!.findViewById(R.id.dialog_input)

        dialog_title.text = title
        dialog_content.text = content
        dialog_image.visibility = ImageView.GONE
        if(image != null){dialog_image.setImageBitmap(image); dialog_image.visibility = ImageView.VISIBLE}

        // Lets long content scroll inside the TextView.
        dialog_content.movementMethod = ScrollingMovementMethod.getInstance()

        ube_dialog_input = ""
        if(has_input == false){
            // The watcher below is still attached when the input is hidden; it simply never fires.
            dialog_input.visibility = ImageView.GONE
        }

        dialog_input.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // 在输入框文字变化之前执行的操作
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 在输入框文字变化时执行的操作
            }

            override fun afterTextChanged(s: Editable?) {
                // 在输入框文字变化之后执行的操作
                ube_dialog_input = s.toString()
            }
        })


        for (index in button_array.indices){
            // Empty labels are skipped, so callers can pass "" to leave a slot out.
            if(button_array[index] != "" ){
                val newButton = CardView(this)

                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.setMargins(8, 8, 8, 8)
                newButton.layoutParams = layoutParams

                newButton.setCardBackgroundColor(Color.parseColor("#000000"))
                newButton.cardElevation = 8f
                newButton.radius = 60f
                newButton.isClickable = true
                newButton.contentDescription = ""
                newButton.foreground = this.obtainStyledAttributes(
                    intArrayOf(android.R.attr.selectableItemBackground)
                ).run { getDrawable(0).also { recycle() } }


                var tv = TextView(this)
                tv.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                tv.setTextColor(Color.WHITE)
                tv.setPadding(30, 0, 30, 0)
                tv.text = button_array[index]

                newButton.addView(tv)
                ube_onclick(newButton) { handle_onclick(it) }
                newButton.tag = button_array[index]
                dialog_bt_bar.addView(newButton)

            }
        }

        runOnUiThread(){

            ube_dialog?.show()
        }



    }


    /**
     * Turns #RRGGBB plus an alpha from 0 to 1 into #AARRGGBB. For example, #FF8800 with 0.5 gives
     * 0.5×255 = 127.5, truncated to 127 = 7F, so #7FFF8800. Alpha outside 0..1 is clamped to 00 or
     * FF. The string must have at least seven characters, with the hex digits at positions 1 to 6.
     */
    fun ube_color_argb(colorCode: String, alpha: Double): String {
        val red = colorCode.substring(1, 3).toInt(16)
        val green = colorCode.substring(3, 5).toInt(16)
        val blue = colorCode.substring(5, 7).toInt(16)

        val alphaInt = (alpha * 255).toInt().coerceIn(0, 255)

        return String.format("#%02X%02X%02X%02X", alphaInt, red, green, blue)
    }

}
