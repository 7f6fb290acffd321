// Stand-in for the WebView's browser engine (a renderer, not rebuilt here): a Robolectric shadow
// of android.webkit.WebView that loads pages in HtmlUnit, a Java browser with DOM and JavaScript.
// Requests go to the view's WebViewClient.shouldInterceptRequest first and to the network
// otherwise; objects given to addJavascriptInterface are exposed under their names; results of
// evaluateJavascript come back as the JSON text a WebView gives, on the main looper.
package com.ralbezo.uemap.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.htmlunit.BrowserVersion
import org.htmlunit.Page
import org.htmlunit.WebClient
import org.htmlunit.WebConnection
import org.htmlunit.WebRequest
import org.htmlunit.WebResponse
import org.htmlunit.WebResponseData
import org.htmlunit.WebWindow
import org.htmlunit.corejs.javascript.NativeJSON
import org.htmlunit.corejs.javascript.NativeObject
import org.htmlunit.corejs.javascript.ScriptableObject
import org.htmlunit.corejs.javascript.SerializableCallable
import org.htmlunit.html.HtmlElement
import org.htmlunit.html.HtmlPage
import org.htmlunit.javascript.JavaScriptEngine
import org.htmlunit.javascript.host.Window
import org.htmlunit.util.NameValuePair
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection

@Implements(WebView::class)
class HtmlUnitWebView : ShadowWebView() {
    @RealObject
    lateinit var view: WebView
    private val interfaces = LinkedHashMap<String, Any>()
    private val main = Handler(Looper.getMainLooper())
    private var browser: WebClient? = null
    var page: HtmlPage? = null
        private set

    @Implementation
    override fun addJavascriptInterface(obj: Any, interfaceName: String) {
        super.addJavascriptInterface(obj, interfaceName)
        interfaces[interfaceName] = obj
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        val client = browser ?: newBrowser().also { browser = it }
        page = try {
            client.getPage<Page>(url) as? HtmlPage
        } catch (e: Exception) {
            null
        }
        main.post {
            webChromeClient?.onProgressChanged(view, 100)
            webViewClient?.onPageFinished(view, url)
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        val result = run(script)
        if (callback != null) main.post { callback.onReceiveValue(result) }
    }

    /** Clicks the element that matches the selector, as a tap on it would. */
    fun click(selector: String) {
        page?.querySelector<HtmlElement>(selector)?.click<Page>()
    }

    private fun run(script: String): String {
        val current = page ?: return "null"
        return try {
            val value = current.executeJavaScript(script).javaScriptResult
            val scope = current.enclosingWindow.getScriptableObject<Window>().parentScope
            val engine = browser!!.javaScriptEngine as JavaScriptEngine
            val json = engine.contextFactory.call { cx -> NativeJSON.stringify(cx, scope, value, null, null) }
            if (json is String) json else "null"
        } catch (e: Exception) {
            "null"
        }
    }

    private fun newBrowser(): WebClient {
        val client = WebClient(BrowserVersion.CHROME)
        client.options.isCssEnabled = false
        client.options.isThrowExceptionOnScriptError = false
        client.options.isThrowExceptionOnFailingStatusCode = false
        client.options.isPrintContentOnFailingStatusCode = false
        client.javaScriptEngine = Engine(client)
        client.webConnection = object : WebConnection {
            override fun getResponse(request: WebRequest): WebResponse {
                val url = request.url.toString()
                val response = webViewClient?.shouldInterceptRequest(view, resourceRequest(url))
                val data = response?.data ?: return fetch(request)
                val type = if (url.endsWith(".js")) "text/javascript" else response.mimeType ?: "text/html"
                val headers = listOf(NameValuePair("Content-Type", "$type; charset=${response.encoding ?: "utf-8"}"))
                return WebResponse(WebResponseData(data.use { it.readBytes() }, response.statusCode.takeIf { it > 0 } ?: 200, "OK", headers), request, 0)
            }

            override fun close() {}
        }
        return client
    }

    /** The network, through the JDK: HtmlUnit's own client clashes with Android's Apache classes. */
    private fun fetch(request: WebRequest): WebResponse {
        val connection = request.url.openConnection() as HttpURLConnection
        connection.requestMethod = request.httpMethod.name
        request.additionalHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        request.requestBody?.let { body ->
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        val body = (if (code >= 400) connection.errorStream else connection.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
        val headers = connection.headerFields.filterKeys { it != null }.flatMap { (name, values) -> values.map { NameValuePair(name, it) } }
        return WebResponse(WebResponseData(body, code, connection.responseMessage ?: "", headers), request, 0)
    }

    /** A main-frame GET of the url, as the WebView hands its client. */
    fun resourceRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** Puts each JavaScript interface on every new window, its @JavascriptInterface methods as functions. */
    private inner class Engine(client: WebClient) : JavaScriptEngine(client) {
        override fun initialize(webWindow: WebWindow, page: Page) {
            super.initialize(webWindow, page)
            val window = webWindow.getScriptableObject<Window>()
            val scope = window.parentScope
            for ((name, target) in interfaces) {
                val obj = NativeObject()
                obj.parentScope = scope
                obj.prototype = ScriptableObject.getObjectPrototype(scope)
                for (method in target.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }) {
                    method.isAccessible = true
                    obj.defineProperty(scope, method.name, method.parameterCount, SerializableCallable { _, _, _, args ->
                        val params = Array<Any?>(method.parameterCount) { i -> args.getOrNull(i)?.let { JavaScriptEngine.toString(it) } }
                        method.invoke(target, *params)
                    })
                }
                window.defineProperty(name, obj, ScriptableObject.DONTENUM)
            }
        }
    }
}
