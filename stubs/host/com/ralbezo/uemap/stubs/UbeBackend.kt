// Stand-in for the app's own backend (the init endpoint, ube_api/* and ube_store/search/*), which
// can't be had here: a small server on the JDK's HTTP server that answers from its stored data
// (stubs/host/backend.json) and from what the devices send. The ad service's server-side
// verification calls /ssv, which gives the token in its custom data 24 hours of display time.
package com.ralbezo.uemap.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.cos
import kotlin.math.hypot

class UbeBackend(dataFile: File = File("stubs/host/backend.json"), host: String = "127.10.0.1") {
    private val data = JSONObject(dataFile.readText())
    private val server = HttpServer.create(InetSocketAddress(host, 0), 0)
    val address = "$host:${server.address.port}"
    val couriers: JSONObject = data.getJSONObject("couriers")
    val points: JSONArray = data.getJSONArray("points")
    val stores: JSONArray = data.getJSONArray("stores")
    /** Display time left, as the epoch second it runs out, by VALUE_TOKEN. */
    val valueUntil = ConcurrentHashMap<String, Long>()
    /** ube_set of each device that shared a trip, by share token. */
    val users = ConcurrentHashMap<String, JSONObject>()
    /** Each event's icon, a PNG in base64 made once from its colour. */
    private val eventIcons = data.getJSONObject("events").let { events ->
        events.keys().asSequence().associateWith { icon(events.getJSONObject(it).getString("color")) }
    }

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, "text/plain", e.toString())
            }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)
    val initUrl get() = "http://$address/init"

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = if (body.startsWith("{")) JSONObject(body) else JSONObject()
        when {
            path == "/init" -> json(exchange, JSONObject().put("api", address))
            path == "/ssv" -> {
                val custom = query(exchange)["custom_data"] ?: ""
                val token = custom.substringAfter("...TimeAdReward..", "")
                if (token.isNotEmpty()) valueUntil[token] = now() + 24 * 3600
                reply(exchange, if (token.isNotEmpty()) 200 else 400, "text/plain", "")
            }
            path == "/ube_api/loop" -> api(exchange, JSONObject().put("code", 200).put("data", loop(request)))
            path == "/ube_api/point" -> api(exchange, JSONObject().put("code", 200).put("data", pointsAfter(request.optLong("time", 0))))
            path == "/ube_api/set" -> api(exchange, set(request))
            path.startsWith("/ube_store/search/") -> api(exchange, JSONObject().put("data", storeSearch(path.substringAfterLast("/"))))
            path.startsWith("/event/") -> reply(exchange, 200, "text/html; charset=utf-8", eventPage(path.split("/")[2]))
            else -> reply(exchange, 404, "text/plain", "not found")
        }
    }

    private fun loop(request: JSONObject): JSONObject {
        val online = JSONObject()
        var working = 0
        var touchSum = 0
        var touchDay = 0
        for (id in couriers.keys()) {
            val c = couriers.getJSONObject(id)
            if (c.getInt("status") == 1) working += 1
            touchSum += c.getInt("t3")
            touchDay += c.getInt("t1")
            online.put(id, JSONArray()
                .put(Math.round(c.getDouble("la") * 10000)).put(Math.round(c.getDouble("lo") * 10000))
                .put(c.getDouble("radius")).put(c.getDouble("speed")).put(c.getInt("status"))
                .put(JSONObject().put("nickname", c.getString("nickname")).put("avatar", c.optString("avatar", "")))
                .put(c.getInt("t1")).put(c.getInt("t2")).put(c.getInt("t3")))
        }
        val events = JSONObject()
        for ((id, b64) in eventIcons) {
            events.put(id, JSONObject().put("tag", 0).put("url", "http://$address/event/$id/").put("b64", b64))
        }
        val info = JSONObject()
            .put("online", couriers.length()).put("working", working)
            .put("touch_sum", touchSum).put("touch_day", touchDay)
            .put("ad_balance", data.getDouble("ad_balance")).put("ad_balance_diff", data.getDouble("ad_balance_diff"))
            .put("event", events).put("event_top", data.getJSONObject("event_top"))
        val left = maxOf(0L, (valueUntil[request.optString("value")] ?: 0L) - now())
        val value = JSONObject().put("last_value", left).put("data", JSONObject().put("online_users", online))
        val share = request.optString("share", "")
        val user = JSONObject()
        if (share.isNotEmpty()) {
            val set = users.getOrPut(share) { JSONObject() }
            val orders = (0 until points.length()).count { points.getJSONObject(it).getInt("type") == 1 }
            user.put("uber_status", "Online").put("uber_tokenState", "ACTIVE")
                .put("ube_point", orders.toDouble()).put("ube_wallet", 0.0).put("ube_set", set)
        }
        return JSONObject().put("info", info).put("value", value).put("user", user)
    }

    /** The stored points after the given time, oldest first, a page at a time. */
    private fun pointsAfter(time: Long): JSONObject {
        val out = JSONObject()
        (0 until points.length()).map { points.getJSONObject(it) }
            .filter { it.getLong("time") > time }.sortedBy { it.getLong("time") }.take(PAGE)
            .forEach { out.put(it.getLong("time").toString(), JSONArray().put(it.getInt("la")).put(it.getInt("lo")).put(it.getInt("type")).put(it.getString("more"))) }
        return out
    }

    private fun set(request: JSONObject): JSONObject {
        val share = request.optString("share", "")
        val k = request.optString("k")
        if (share.isEmpty()) return JSONObject().put("code", 403).put("message", "請先分享行程")
        if (k != "avatar" && k != "nickname") return JSONObject().put("code", 400).put("message", "無此設定")
        users.getOrPut(share) { JSONObject() }.put(k, request.optString("v"))
        return JSONObject().put("code", 200)
    }

    /** Stores open now within 3 km of the point, under the current hour, and the nearest area. */
    private fun storeSearch(at: String): JSONObject {
        val (la, lo) = at.split(",").map { it.toDouble() }
        val hour = ZonedDateTime.now(ZoneId.of("Asia/Taipei")).hour
        val cells = JSONObject()
        for (i in 0 until stores.length()) {
            val s = stores.getJSONObject(i)
            val open = s.getJSONArray("open")
            val from = open.getInt(0)
            val to = open.getInt(1)
            val isOpen = if (from <= to) hour in from until to else hour >= from || hour < to
            if (isOpen && km(la, lo, s.getDouble("la"), s.getDouble("lo")) <= 3.0) {
                cells.put(s.getString("cell"), JSONArray().put(s.getDouble("alpha")).put(s.getInt("level")).put(s.getString("color")))
            }
        }
        val areas = data.getJSONArray("areas")
        val nearest = (0 until areas.length()).map { areas.getJSONObject(it) }
            .minBy { km(la, lo, it.getDouble("la"), it.getDouble("lo")) }
        val key = (System.currentTimeMillis() / 3600000).toString()
        return JSONObject().put("loc", nearest.getString("name")).put("store", JSONObject().put(key, cells))
    }

    private fun eventPage(id: String): String {
        val title = data.getJSONObject("events").optJSONObject(id)?.getString("title") ?: "活動"
        return """<!DOCTYPE html><html><head><meta charset="utf-8"><title>$title</title></head><body>
<h1>$title</h1><p id="joined"></p><button id="join">報名</button>
<script>
function show() { document.getElementById('joined').textContent = localStorage.getItem('event_$id') ? '已報名' : '尚未報名'; }
document.getElementById('join').onclick = function () { localStorage.setItem('event_$id', String(Date.now())); show(); };
show();
</script></body></html>"""
    }

    private fun icon(color: String): String {
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = java.awt.Color.decode(color)
        g.fillRect(0, 0, 48, 48)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    private fun km(la1: Double, lo1: Double, la2: Double, lo2: Double) =
        hypot((la2 - la1) * 111.0, (lo2 - lo1) * 111.0 * cos(Math.toRadians(la1)))

    private fun now() = System.currentTimeMillis() / 1000

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun api(exchange: HttpExchange, api: JSONObject) = json(exchange, JSONObject().put("code", 200).put("api", api))

    private fun json(exchange: HttpExchange, body: JSONObject) = reply(exchange, 200, "application/json", body.toString())

    private fun reply(exchange: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PAGE = 5
    }
}
