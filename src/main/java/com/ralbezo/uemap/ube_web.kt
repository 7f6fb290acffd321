/*
 * Shows a web page inside a fragment: onViewCreated reads the "url" argument, configures the
 * WebView through ube_web_create and loads the page, or shows a toast and pops itself when the URL
 * is empty. ube_web_create turns on JavaScript and registers a bridge object named ube_handler.
 * The bridge's setItem and getItem go to main.ube_kv under a WEB_VIEW_ prefix. It also seeds
 * CookieManager from a nested JSON map and installs chrome and view clients. After each page
 * finishes, a script routes localStorage through the bridge, and https pages on host
 * portal.example receive stored tokens through the page's ube_js function.
 */
package com.ralbezo.uemap

import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import org.json.JSONException
import org.json.JSONObject

class ube_web : Fragment() {

    /**
     * Assigned in onViewCreated; the bridge and clients built in ube_web_create read it, so it
     * must be set before that method runs.
     */
    lateinit var main: MainActivity
    private lateinit var fragment_view: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ube_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        main = (activity as MainActivity)
        fragment_view = view
        // The close button pops this fragment synchronously.
        main.ube_onclick(fragment_view.findViewById(R.id.bt_close)) { main.supportFragmentManager.popBackStackImmediate() }
        val wv = fragment_view.findViewById<WebView>(R.id.wv1)
        val pb = fragment_view.findViewById<ProgressBar>(R.id.pb1)
        val bundle = this.arguments
        // A bundle without "url" makes getString return null, and toString turns that into the
        // text "null", which is non-empty; only a missing bundle yields "".
        val url = if (bundle != null) bundle.getString("url").toString() else ""
        // Outer keys are the URLs handed to setCookie; each inner object maps cookie names to
        // values.
        val cookie = JSONObject("""
        |{
        |    "www.google.com":{
        |        "cookie_name": "cookie_value"
        |    }
        |}""".trimMargin())
        // jumpOut is false here, so links to the same host stay inside this WebView.
        if (url.isNotEmpty()) ube_web_create(wv, pb, cookie, false).loadUrl(url)
        else {
            main.ube_toast("目標網址為空")
            // Unlike the close button, this pop is queued rather than executed immediately.
            main.supportFragmentManager.popBackStack()
        }
    }

    /**
     * getJSONObject throws JSONException when an outer value is not a JSON object.
     */
    @Throws(JSONException::class)
    fun ube_web_create(wv: WebView, pb: ProgressBar, cookie: JSONObject, jumpOut: Boolean): WebView {
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.allowContentAccess = true
        wv.settings.allowFileAccess = true
        wv.settings.userAgentString =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Safari/537.36"

        // 添加 JavaScript 接口
        wv.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun setItem(key: String, value: String) {
                // A page key "theme" is stored as WEB_VIEW_theme; the last argument is only a
                // description string.
                main.ube_kv("SET", "WEB_VIEW_${key}", value, "網頁透過localstorage儲存資料進ube_kv")
            }

            @JavascriptInterface
            fun getItem(key: String): String? {
                // The injected script makes localStorage.getItem return this value instead of the
                // browser's own storage.
                return main.ube_kv("GET", "WEB_VIEW_${key}", "", "網頁透過localstorage載入ube_kv中的資料")
            }
        }, "ube_handler")

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        for (url in cookie.keys()) {
            for (name in cookie.getJSONObject(url).keys()) {
                // Example: {"a.com":{"sid":"1"}} results in setCookie("a.com", "sid=1"), one call
                // per name.
                cookieManager.setCookie(url, "${name}=" + cookie.getJSONObject(url).getString(name))
            }
        }
        // Writes the cookies set above to persistent storage.
        cookieManager.flush()

        cookieManager.setAcceptThirdPartyCookies(wv, true)  // 針對第三方cookie的問題，允許cookie保存

        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The bar stays visible while loading and is hidden once progress reaches 100.
                pb.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                pb.progress = newProgress
            }

            override fun onShowFileChooser(
                mWebView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // 这里你可以实现文件选择器逻辑
                return true
            }
        }
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // Runs after every page load, so the override is reapplied on each new document.
                // setItem writes to both ube_kv and the original localStorage. getItem reads only
                // from ube_kv, so entries stored by other means are not returned.
                view.evaluateJavascript("""(function() {
    const originalSetItem = localStorage.setItem;
    localStorage.setItem = function(key, value) {
        ube_handler.setItem(key, value); // 使用 ube_handler 存入資料
        return originalSetItem.apply(this, arguments); // 原始的 localStorage.setItem 也操作
    };
    localStorage.getItem = function(key) { 
        return ube_handler.getItem(key) // 直接使用 ube_handler 撈出資料
    }; 
})();""", null)

                // Only https URLs whose parsed host is exactly portal.example qualify; http URLs
                // and subdomains do not match.
                if (url.startsWith("https://") && Uri.parse(url).host == "portal.example") {
                    val share_token = main.ube_kv("GET", "SHARE_TOKEN", "", "打開瀏覽器時一併附上")
                    val value_token = main.ube_kv("GET", "VALUE_TOKEN", "", "打開瀏覽器時一併附上")
                    val fcm_token = main.ube_kv("GET", "FCM_TOKEN", "", "打開瀏覽器時一併附上")
                    // The four stored values are concatenated into single-quoted JavaScript
                    // literals, and the result is ignored because the callback is null.
                    view.evaluateJavascript(
                        "ube_js({ 'func':'inject', 'share_token': '" + share_token + "', 'sign': '" + main.ube_kv(
                            "GET",
                            "SIGN",
                            "",
                            "打開瀏覽器時一併附上"
                        ) + "', 'value_token': '" + value_token + "', 'fcm_token': '" + fcm_token + "'});",
                        null
                    )
                }

                val cookieManager = CookieManager.getInstance()
                // getCookie returns null when the URL has no cookies, and the URL is printed only
                // when some exist.
                val cookies = cookieManager.getCookie(url)
                if (cookies != null) {
                    println(url)  // 打印 URL
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, er: SslError) {
                // The load waits until the user picks a button in the dialog; the chosen button's
                // tag decides whether handler proceeds or cancels.
                main.runOnUiThread {
                    main.ube_dialog(
                        "SSL 遺失安全警告",
                        "您即將瀏覽的網頁 SSL加密 已遺失，是否忽略並繼續打開?\n\nThe SSL encryption of the webpage you are about to browse has been lost. Do you want to ignore it and continue opening it?",
                        null,
                        arrayOf("continue 繼續", "cancel 取消"),
                        false
                    ) { bt ->
                        main.ube_dialog?.dismiss()
                        when (bt.tag) {
                            "continue 繼續" -> handler.proceed()
                            "cancel 取消" -> handler.cancel()
                        }
                    }
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                val url = request.url.toString()  // 獲取連結 URL
                // 同站連結留在 WebView（ube_handler 只給本站用），其他網站交給瀏覽器
                if (!jumpOut && request.url.host == Uri.parse(view?.url.toString()).host) return false   else {
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        val context = view?.context
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))  // 使用瀏覽器打開連結
                        context?.startActivity(intent)
                        return true  // 返回 true 表示已處理
                    }
                }
                // Links with other schemes that reach this point are loaded by the WebView.
                return false  // 返回 false 表示繼續透過 WebView 加載連結
            }
        }

        return wv
    }

}
