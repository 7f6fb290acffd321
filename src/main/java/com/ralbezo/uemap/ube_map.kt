/*
 * Hosts a Google Map in a fragment and keeps three overlay layers in step with the camera: point
 * markers read from a local table, moving markers for the users in an online_users payload, and H3
 * hexagon polygons coloured from heat data. onViewCreated styles the map and hooks its callbacks.
 * Once tiles load, and after every camera stop, ube_map_init rebuilds the button panel from cached
 * key-value data. It then, depending on zoom, asks the WebView's JavaScript for the H3 cells
 * covering the view before calling ube_map_marker once for each entry of map_marker_status. Marker
 * titles double as keys into map_marker and map_marker_function, so a tapped marker finds its
 * handler by title. Hexagon outlines live in map_h3_array, drawn polygons in map_h3_polygon and
 * per-layer colour rows in map_h3_datas, and they are pruned together against the visible cells.
 */
package com.ralbezo.uemap

import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.net.toUri
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * main and fragment_view are lateinit and are only assigned in onViewCreated, so ube_map_init,
 * ube_map_marker and ube_map_bottom_zh must not run before that point; the map callbacks that call
 * them are registered from inside onViewCreated after both are set.
 */
class ube_map : Fragment() {

    //variables
    var map: GoogleMap? = null
    /**
     * Set by casting the host activity in onViewCreated, so this fragment can only be attached to
     * a MainActivity; any other host makes the cast throw there.
     */
    lateinit var main: MainActivity
    private lateinit var fragment_view: View
    /**
     * Keys are "<layer>@<id>", for example "deliver@42" or "gas@<time>", and the same string is
     * used as the marker title; values are nullable because addMarker is typed to return Marker?.
     */
    var map_marker: MutableMap<String, Marker?> = mutableMapOf()
    /**
     * Click handlers keyed by marker title; the marker click listener looks up the tapped marker's
     * title here, so a marker without an entry only gets the camera move.
     */
    var map_marker_function: MutableMap<String, (Marker) -> Unit> = mutableMapOf()
    /**
     * Current mode of each layer, passed as the status argument of ube_map_marker. The four point
     * layers and "sun" use 0 or 1, "h3" uses 2 or 3 to pick its data source, and "deliver" stays
     * 1. Because mutableMapOf keeps insertion order, ube_map_init refreshes layers in the order
     * listed.
     */
    var map_marker_status: MutableMap<String, Int> = mutableMapOf(
        "h3" to 3,
        "deliver" to 1,
        "sun" to 0,
        "toilet" to 0,
        "gas" to 0,
        "gogoro" to 0,
        "ionex" to 0
    )
    /**
     * H3 cell id to its boundary, a JSONArray of [lat, lng] pairs from cellToBoundary; it is
     * replaced wholesale with the cells of the visible region on each high-zoom ube_map_init.
     */
    var map_h3_array : MutableMap<String, JSONArray> = mutableMapOf()
    /**
     * H3 cell id to the polygon drawn for it; a cell is drawn only when its boundary is in
     * map_h3_array and it has no entry here yet.
     */
    var map_h3_polygon : MutableMap<String, Polygon?> = mutableMapOf()
    /**
     * Colour rows per grid source, keyed "h3@<status>", each row being [cellId, level, colour,
     * alpha]; a missing key, an empty array or null all mean the rows must be loaded again.
     */
    var map_h3_datas : MutableMap<String,JSONArray?> = mutableMapOf()
    /**
     * Marker images decoded once from assets and scaled to 160x160, keyed by file name without
     * extension; point layers find theirs as "<layer>_mark".
     */
    var map_marker_bitmap: MutableMap<String, Bitmap> = mutableMapOf()

    /**
     * Latest fix delivered by the location listener; it stays null until the first update arrives,
     * so the locate button moves nothing before then.
     */
    var map_location: Location? = null
    /**
     * A non-null client marks that location updates have been started: the first locate tap starts
     * them, later taps only move the camera.
     */
    var map_location_client: FusedLocationProviderClient? = null
    /**
     * Kept so onDestroy can pass the same listener instance to removeLocationUpdates.
     */
    var map_location_listener: LocationListener? = null




    //override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }
    /**
     * Both fields are still null if the locate button was never tapped, in which case the let
     * block is skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 地圖頁面關閉時停止定位更新
        map_location_listener?.let { map_location_client?.removeLocationUpdates(it) }
    }
    /**
     * Decodes the marker images before the layout is inflated. The containsKey check skips files
     * already decoded, so a view recreated on the same fragment instance reuses the bitmaps kept
     * in map_marker_bitmap.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {

        //img init
        listOf(
            "avatar",
            "gas_mark",
            "toilet_mark",
            "gogoro_mark",
            "ionex_mark",
        ).forEach { img_name ->
            if (!map_marker_bitmap.containsKey(img_name)){
                // A missing asset makes open throw, which would abort view creation.
                val inputStream = requireContext().assets.open("img/$img_name.png")
                val bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                // Scaled with filtering off (nearest-neighbour). The deliver layer uses "avatar"
                // at this size, while point layers scale their image down again to 80x80.
                map_marker_bitmap[img_name] = Bitmap.createScaledBitmap(bitmap, 160, 160, false)
            }
        }

        //view load
        return inflater.inflate(R.layout.fragment_ube_map, container, false)
    }
    /**
     * Wires up the map asynchronously: every listener below is registered only after getMapAsync
     * delivers the GoogleMap, and the first ube_map_init waits for the map-loaded callback.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //variables
        main = (activity as MainActivity)
        // Stored for the findViewById lookups that ube_map_init and ube_map_bottom_zh make after
        // this method returns.
        fragment_view = view
        //map
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync { _map ->
            map = _map
            _map?.let { map ->
                map.setMapStyle(MapStyleOptions("[{'elementType':'geometry.fill','stylers':[{'color':'#464b55'}]},{'elementType':'labels.icon','stylers':[{'visibility':'off'}]},{'elementType':'labels.text','stylers':[{'color':'#ffffff'}]},{'elementType':'labels.text.fill','stylers':[{'color':'#ffffff'}]},{'elementType':'labels.text.stroke','stylers':[{'color':'#2c2c3a'}]},{'featureType':'administrative.locality','elementType':'labels.text','stylers':[{'color':'#9fc8f5'}]},{'featureType':'administrative.locality','elementType':'labels.text.stroke','stylers':[{'color':'#1e273a'}]},{'featureType':'administrative.province','elementType':'labels.text','stylers':[{'color':'#a3c7f9'}]},{'featureType':'administrative.province','elementType':'labels.text.stroke','stylers':[{'color':'#1e273a'}]},{'featureType':'landscape.man_made','stylers':[{'visibility':'simplified'}]},{'featureType':'landscape.natural','stylers':[{'color':'#363c46'}]},{'featureType':'road','stylers':[{'color':'#292c3a'}]},{'featureType':'road','elementType':'labels.text','stylers':[{'color':'#ffffff'}]},{'featureType':'road','elementType':'labels.text.fill','stylers':[{'color':'#ffffff'}]},{'featureType':'road','elementType':'labels.text.stroke','stylers':[{'color':'#292c3a'}]},{'featureType':'road.local','stylers':[{'color':'#373b48'}]},{'featureType':'road.local','elementType':'labels.text','stylers':[{'color':'#ffffff'}]},{'featureType':'road.local','elementType':'labels.text.stroke','stylers':[{'color':'#1e273a'}]},{'featureType':'transit','stylers':[{'visibility':'off'}]},{'featureType':'water','stylers':[{'color':'#5b6475'}]}]"))
                // Turns off the built-in compass, toolbar, my-location button and tilt gestures;
                // the fragment supplies its own locate button instead.
                map.uiSettings.isCompassEnabled = false
                map.uiSettings.isMapToolbarEnabled = false
                map.uiSettings.isMyLocationButtonEnabled = false
                map.uiSettings.isTiltGesturesEnabled = false
                // Starts at a fixed position at zoom 8, below the 13.98 threshold, so the first
                // ube_map_init takes the branch that clears the hexagon grid.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(23.733, 121.023), 8f))
                // The first panel and overlay build waits until the map has rendered its tiles, so
                // visibleRegion and cameraPosition hold real values.
                map.setOnMapLoadedCallback { ube_map_init() }
                // Animates to the tapped marker with zoom clamped to at least 13.99, then runs the
                // handler stored under the marker's title. For example, title "deliver@42" opens
                // that user's dialog, and title "gas@<time>" opens the station dialog.
                map.setOnMarkerClickListener { marker ->
                    ube_map_smooth(marker.position,13.99f)
                    marker.title?.let { map_marker_function[it]?.invoke(marker) }
                    true  // 消费事件，防止地图继续移动
                }
                map.setOnCameraMoveListener {
                }
                // After every camera stop at zoom 13.98 or more, the script turns the camera
                // target into a resolution-9 H3 cell. It returns the key of village_nlsc_bind_h3id
                // whose entries hold that cell at index 2, or an empty string on no match or
                // error, and the callback prints it with quotes stripped. ube_map_init then runs
                // at every zoom.
                map.setOnCameraIdleListener {
                    // 13.98 sits just under the 13.99 floor used by ube_map_smooth, so a marker
                    // tap or locate jump always ends inside this branch.
                    if (map.cameraPosition.zoom >= 13.98) {
                        main.ube_webview?.let {
                            it.clearCache(true)
                            it.clearHistory()
                            it.evaluateJavascript(
                                """
                        (()=>{ 
                            var cell_zh = ""
                            try {
                                var cell = h3.latLngToCell(${map.cameraPosition.target.latitude}, ${map.cameraPosition.target.longitude}, 9)
                                Object.keys(village_nlsc_bind_h3id).forEach(e => {
                                    village_nlsc_bind_h3id[e].forEach(ee=>{
                                        if(ee[2] === cell){
                                            cell_zh = e
                                        }
                                    })
                                }) 
                            } catch (e) { }
                            return cell_zh;
                        })()
                        """
                            ) { println(it.replace("\"","")) }
                        }

                    }
                    // Runs on every camera stop, so each pan or zoom rebuilds the panel and
                    // re-evaluates every layer against the new visible region.
                    ube_map_init()
                }
                map.setOnPolylineClickListener {

                }


            }
        }






    }
    /////////////////////////////////////////////////////////////////////
    // 公開陳列介面-非觸發的
    /////////////////////////////////////////////////////////////////////
    //    動畫前往地圖並限制縮放大小
    fun ube_map_smooth(go: LatLng,zoom: Float){
        // max keeps the target zoom at no less than 13.99: a request for zoom 8 animates to 13.99,
        // while 16 stays 16. The animation lasts 300 ms and has no finish callback.
        map?.animateCamera( CameraUpdateFactory.newLatLngZoom(go, max(13.99f,zoom)),300, null)
    }
    //    h3 繪製
    fun ube_map_h3_fill(min: LatLng, max: LatLng,lv: Int,handle:(JSONObject) -> Unit){
        // Runs on the main dispatcher because the WebView may only be driven from the UI thread.
        // The script builds a closed rectangle from the two corners, asks h3.polygonToCells for
        // resolution-9 cells, and returns an object mapping each distinct cell to its boundary, or
        // {} if anything throws.
        GlobalScope.launch (Dispatchers.Main) {
            main.ube_webview?.let { webview ->
                webview.clearCache(true)
                // The cache and history are cleared before each script evaluation on the shared
                // WebView.
                webview.clearHistory()
                webview.evaluateJavascript(
                    """
                    (()=>{   
                    function getH3CellsInRange(minLatLng, maxLatLng, resolution) {
                        try{
                            const polygon = [
                                [minLatLng.lat, minLatLng.lng],
                                [minLatLng.lat, maxLatLng.lng],
                                [maxLatLng.lat, maxLatLng.lng],
                                [maxLatLng.lat, minLatLng.lng],
                                [minLatLng.lat, minLatLng.lng]
                            ];
                            const cells = h3.polygonToCells(polygon, resolution);
                            var n = {};
                            [...new Set(cells)].forEach(cell => { n[cell] = h3.cellToBoundary(cell); });
                            return n;
                        }catch (e) {
                            return {};
                        }
                    }
                    const minLatLng = { lat: ${min.latitude}, lng: ${min.longitude} };
                    const maxLatLng = { lat: ${max.latitude}, lng: ${max.longitude} };
                    const resolution = 9;
                    return getH3CellsInRange(minLatLng, maxLatLng, resolution)  
                    })(); 
                """
                ) {
                    // evaluateJavascript hands back the result serialized as JSON. A failed lookup
                    // arrives as "{}", so the handler gets an empty object, and in ube_map_init
                    // that clears map_h3_array and removes every drawn hexagon.
                    handle(JSONObject(it))
                }
            }
        }
    }
    /**
     * Shows or hides the bottom text card: an empty string hides it, anything else becomes its
     * text and shows it. ube_map_init passes "" first, so each camera stop hides the banner until
     * a layer sets it again.
     */
    fun ube_map_bottom_zh(text : String){
        val cd = fragment_view.findViewById<CardView>(R.id.bt9)
        val tv = fragment_view.findViewById<TextView>(R.id.bt9t1)
        when (text.length) {
            0 -> {
                cd.visibility = View.GONE
            }
            else -> {
                tv.text = text
                cd.visibility = View.VISIBLE
            }
        }
    }
    //    顯示地圖圖標
    fun ube_map_marker(_type: String, status: Int) {


        // Every layer, including "sun" and "h3", returns here when ube_kv yields an empty string,
        // so none of them updates without this cached value.
        val _t = main.ube_kv("GET","LOOP","","地圖物件查詢 $_type")
        if (_t=="") return
        // JSONObject throws on text that is not a JSON object, which would abort the whole call.
        val _j = JSONObject(_t)
        map?.let { map ->
            val markerType = when (_type) {
                "toilet"        -> Triple(502, "廁所", 80)
                "gas"           -> Triple(501, "中油加油站", 80)
                "gogoro"        -> Triple(503, "Gogoro換電站", 80)
                "ionex"         -> Triple(504, "Ionex換電站", 80)
                "deliver"         -> {
                    // Live users are drawn only when the cached value has a positive last_value
                    // and the avatar image is loaded; otherwise nothing is added and existing
                    // deliver markers are left as they are.
                    if (_j.has("value")) {
                        val i = _j.getJSONObject("value")
                        val last_value = i.optDouble("last_value",0.0)
                        val data = i.getJSONObject("data")
                        if (last_value > 0.0){
                            //pre id bitmap
                            map_marker_bitmap["avatar"]?.let { avatar ->
                                val list_position = data.getJSONObject("online_users")
                                // Each online_users entry is an array: [lat*10000, lng*10000,
                                // radius, speed, status, user object, three daily counters]. It is
                                // keyed by the user id that becomes the marker key "deliver@<id>".
                                list_position.keys().forEach { id ->
                                    val items = list_position.getJSONArray(id)
                                    // Coordinates are stored as integers scaled by 10000, so
                                    // 250330 becomes 25.033 degrees.
                                    val la = items.getInt(0)/10000.0
                                    val lo = items.getInt(1)/10000.0
                                    val radius = items.getDouble(2)
                                    val speed = items.getDouble(3)
                                    // This status is the user's own state from the payload and
                                    // shadows the method parameter; 1 picks the first ring colour
                                    // and the 跑單中 label, any other value picks the second ring
                                    // colour and 等單中.
                                    val status = items.getInt(4)
                                    val user = items.getJSONObject(5)
                                    val nickname = user.optString("nickname","外送員")
                                    val avatar_b64 = user.optString("avatar","")
                                    val today_info_1 = items.getInt(6)
                                    val today_info_2 = items.getInt(7)
                                    val today_info_3 = items.getInt(8)

                                    //map marker

                                    //to bitmap base64
                                    var bitmap_init: Bitmap = avatar
                                    // A user's base64 avatar replaces the default image. If the
                                    // bytes are not an image, decodeByteArray's null fails
                                    // Kotlin's non-null check on bitmap_init, the catch runs and
                                    // the default avatar stays.
                                    if (avatar_b64 != ""){
                                        try {
                                            val decodedBytes = Base64.decode(avatar_b64, Base64.DEFAULT)
                                            bitmap_init = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                                            bitmap_init = Bitmap.createScaledBitmap(bitmap_init, 160, 160, false)
                                        } catch (e: Exception) {
                                            println("轉換 base64 失敗")
                                        }
                                    }
                                    // The ring colour is applied on every refresh, so a status
                                    // change recolours the icon that setIcon receives below.
                                    bitmap_init = main.ube_br(20f,60f,if (status==1){"#63DC99"}else{"#122b45"},bitmap_init)
                                    //map marker add
                                    if (!map_marker.containsKey("deliver@"+id)){
                                        // Each user gets one marker, created on first sight with
                                        // its title set to the key; zIndex 1500 keeps users above
                                        // the point markers at 1400.
                                        map_marker["deliver@"+id] =  map.addMarker(MarkerOptions().position(LatLng(la, lo)).title("deliver@"+id).zIndex(1500f).anchor(0.5f, 0.5f))
                                    }
                                    map_marker["deliver@"+id]?.let { map_marker ->
                                        map_marker.setIcon( BitmapDescriptorFactory.fromBitmap(bitmap_init))
                                        // When the reported position differs from the marker's, a
                                        // 30-second ValueAnimator moves the marker toward (la,
                                        // lo). Each frame sets the position to the current
                                        // position plus the animated fraction of the remaining
                                        // difference.
                                        if (la != map_marker.position.latitude || lo != map_marker.position.longitude){
                                            // 設定動畫
                                            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                                                duration = 30000 // 動畫持續時間
                                                addUpdateListener { animation ->
                                                    val fraction = animation.animatedFraction
                                                    val nextPosition = LatLng(
                                                        map_marker.position.latitude +(la - map_marker.position.latitude) * fraction,
                                                        map_marker.position.longitude +(lo - map_marker.position.longitude) * fraction
                                                    )
                                                    map_marker.position = nextPosition
                                                }
                                            }
                                            animator.start()
                                        }
                                    }
                                    //map function

                                    map_marker_function["deliver@"+id] = { _ ->
                                        main.ube_dialog_user(
                                            nickname,
                                            if (status==1){"跑單中"}else{"等單中"},
                                            today_info_1.toString(),
                                            today_info_2.toString(),
                                            bitmap_init,
                                            arrayOf("關閉"),
                                            UbeMapCloseClick(this)
                                        )
                                    }

                                }
                                //刪除無用
                                map_marker_status_remove@ run {
                                    // Removes markers for users no longer listed in online_users.
                                    // Keys are collected first and removed after the loop so
                                    // map_marker is not changed while it is being iterated.
                                    val removeKeys = mutableListOf<String>()
                                    val iterator = map_marker.iterator()
                                    while (iterator.hasNext()) {
                                        val (key, marker) = iterator.next()
                                        if (!key.contains("deliver@")) continue
                                        // split("@")[1] recovers the id, so "deliver@42" is
                                        // checked as "42" against online_users.
                                        if (!list_position.has(key.split("@")[1])) {
                                            marker?.remove()
                                            removeKeys.add(key)
                                        }
                                    }
                                    // 移除放入的 keys
                                    removeKeys.forEach { map_marker.remove(it) }
                                }
                            }
                        }
                    }
                    // Returns so deliver markers never reach the visible-region point code below.
                    return
                }
                "sun"           -> {
                    // Status 1 applies the alternate style; any other value applies the same style
                    // string set in onViewCreated.
                    map.setMapStyle(
                        if (status==1){
                            MapStyleOptions("[{'elementType':'geometry.fill','stylers':[{'color':'#eaeef4'}]},{'elementType':'labels.icon','stylers':[{'visibility':'off'}]},{'elementType':'labels.text','stylers':[{'color':'#ffffff'}]},{'elementType':'labels.text.fill','stylers':[{'color':'#7b98cf'}]},{'elementType':'labels.text.stroke','stylers':[{'color':'#ffffff'}]},{'featureType':'administrative.locality','elementType':'labels.text','stylers':[{'color':'#576173'}]},{'featureType':'administrative.locality','elementType':'labels.text.stroke','stylers':[{'color':'#ffffff'}]},{'featureType':'administrative.province','elementType':'labels.text','stylers':[{'color':'#85a0d5'}]},{'featureType':'administrative.province','elementType':'labels.text.stroke','stylers':[{'color':'#ffffff'}]},{'featureType':'landscape.man_made','stylers':[{'visibility':'simplified'}]},{'featureType':'landscape.natural','stylers':[{'color':'#b7e3be'}]},{'featureType':'road','stylers':[{'color':'#ffffff'}]},{'featureType':'road','elementType':'geometry.stroke','stylers':[{'visibility':'off'}]},{'featureType':'road','elementType':'labels.text','stylers':[{'color':'#000000'}]},{'featureType':'road','elementType':'labels.text.fill','stylers':[{'color':'#000000'}]},{'featureType':'road','elementType':'labels.text.stroke','stylers':[{'color':'#ffffff'}]},{'featureType':'road.highway','elementType':'geometry.fill','stylers':[{'color':'#859ad0'}]},{'featureType':'road.local','elementType':'labels.text','stylers':[{'color':'#000000'}]},{'featureType':'road.local','elementType':'labels.text.stroke','stylers':[{'color':'#ffffff'}]},{'featureType':'transit','stylers':[{'visibility':'off'}]},{'featureType':'water','stylers':[{'color':'#b3daff'}]}]")
                        }else{
                            MapStyleOptions("[{'elementType':'geometry.fill','stylers':[{'color':'#464b55'}]},{'elementType':'labels.icon','stylers':[{'visibility':'off'}]},{'elementType':'labels.text','stylers':[{'color':'#ffffff'}]},{'elementType':'labels.text.fill','stylers':[{'color':'#ffffff'}]},{'elementType':'labels.text.stroke','stylers':[{'color':'#2c2c3a'}]},{'featureType':'administrative.locality','elementType':'labels.text','stylers':[{'color':'#9fc8f5'}]},{'featureType':'administrative.locality','elementType':'labels.text.stroke','stylers':[{'color':'#1e273a'}]},{'featureType':'administrative.province','elementType':'labels.text','stylers':[{'color':'#a3c7f9'}]},{'featureType':'administrative.province','elementType':'labels.text.stroke','stylers':[{'color':'#1e273a'}]},{'featureType':'landscape.man_made','stylers':[{'visibility':'simplified'}]},{'featureType':'landscape.natural','stylers':[{'color':'#363c46'}]},{'featureType':'road','stylers':[{'color':'#292c3a'}]},{'featureType':'road','elementType':'labels.text','stylers':[{'color':'#ffffff'}]},{'featureType':'road','elementType':'labels.text.fill','stylers':[{'color':'#ffffff'}]},{'featureType':'road','elementType':'labels.text.stroke','stylers':[{'color':'#292c3a'}]},{'featureType':'road.local','stylers':[{'color':'#373b48'}]},{'featureType':'road.local','elementType':'labels.text','stylers':[{'color':'#ffffff'}]},{'featureType':'road.local','elementType':'labels.text.stroke','stylers':[{'color':'#1e273a'}]},{'featureType':'transit','stylers':[{'visibility':'off'}]},{'featureType':'water','stylers':[{'color':'#5b6475'}]}]")
                        }
                    )
                    return
                }
                "h3"            -> {
                    // Grid rows are loaded when none are usable: status 2 builds them from the
                    // local ube_points table, and status 3 fetches them from the server for the
                    // camera target.
                    if (!map_h3_datas.containsKey("$_type@$status") || (map_h3_datas["$_type@$status"]?.length() == 0) || (map_h3_datas["$_type@$status"] == null)) {
                        when(status){
                            2 -> {
                                // Status 2 takes every ube_points row of type 1 and passes its
                                // position, unscaled to degrees, to the script as [lat, lng]
                                // pairs.
                                val _sql = main.ube_sql("SELECT * FROM ube_points WHERE type = 1")
                                val array = JSONArray()
                                if (_sql.length() > 0){
                                    for (i in 0 ..< _sql.length()){
                                        val item = _sql.getJSONObject(i)
                                        val _time = item.getInt("time")
                                        val _la = item.getInt("la")
                                        val _lo = item.getInt("lo")
                                        val _type = item.getInt("type")
                                        val _more = item.getString("more")

                                        array.put(JSONArray().put(_la/10000.0).put(_lo/10000.0))
                                    }
                                }
                                // The script counts points per resolution-9 cell, sorts cells by
                                // count descending, and sets each weight to count/max. Colour is
                                // interpolated between the two listed colours and alpha is
                                // weight*0.8. With a maximum of 10, a cell with 5 points gets
                                // weight 0.5 and alpha 0.4. No points make g[0] throw, the catch
                                // returns [], and that empty array triggers a reload next call.
                                main.ube_webview?.let {webview ->
                                    webview.clearCache(true)
                                    webview.clearHistory()
                                    webview.evaluateJavascript(
                                        """
                                        (()=>{
                                        var g = []
                                        try {
                                            var v = {}
                                            var points = $array;
                                            points.forEach(e => {
                                                var h3id = h3.latLngToCell(e[0], e[1], 9);
                                                if (h3id in v) {  v[h3id] += 1 } else { v[h3id] = 1 }
                                            });
                                            g = Object.keys(v).map(e => [e, v[e], "#000000", 0.0]).sort((a, b) => b[1] - a[1]); // H3id 量 色彩 權重
                                            var max = g[0][1];
                                            g.forEach(e => {
                                                let weight = Math.max(0, Math.min(1, e[1] / max));
                                                let colorStart = '#fff400';
                                                let colorEnd = '#dc8e63';
                                                let rStart = parseInt(colorStart.slice(1, 3), 16);
                                                let gStart = parseInt(colorStart.slice(3, 5), 16);
                                                let bStart = parseInt(colorStart.slice(5, 7), 16);
                                                let rEnd = parseInt(colorEnd.slice(1, 3), 16);
                                                let gEnd = parseInt(colorEnd.slice(3, 5), 16);
                                                let bEnd = parseInt(colorEnd.slice(5, 7), 16);
                                                let r = Math.round(rStart + (rEnd - rStart) * weight);
                                                let g = Math.round(gStart + (gEnd - gStart) * weight);
                                                let b = Math.round(bStart + (bEnd - bStart) * weight);
                                                let v_color = '#' + [r, g, b].map(x => x.toString(16).padStart(2, '0')).join('').toUpperCase();
                                                e[2] = v_color;
                                                e[3] = weight * 0.8;
                                            });
                                        } catch (e) { } 
                                        return g; 
                                        })()
                                        """
                                    ) { println(it)
                                        // This callback runs later, so the render step in this
                                        // same call has no status-2 rows yet; the stored rows are
                                        // drawn on a later call such as the next camera stop.
                                        map_h3_datas["$_type@$status"] = JSONArray(it)
                                    }
                                }
                            }
                            // Status 3 asks the server about the camera target. In the response,
                            // data.store maps numeric time keys to objects of id -> [p, level,
                            // colour], and the newest non-empty time key is used.
                            3 -> {
                                //arr
                                val array = JSONArray()
                                //store json
                                main.ube_api(main.ube_base + "ube_store/search/"+map.cameraPosition.target.latitude+","+map.cameraPosition.target.longitude,JSONObject(),"查詢周圍商店熱度") {
                                    if (it.has("data")){
                                        if (it.getJSONObject("data").has("loc") && it.getJSONObject("data").has("store")){
                                            //arr
                                            val cell_zh = it.getJSONObject("data").getString("loc")
                                            //json_store
                                            val heat_store = it.getJSONObject("data").getJSONObject("store")
                                            //big_time
                                            var big_time = ""
                                            // Empty objects are skipped, and among the rest the
                                            // numerically largest key wins; if every object is
                                            // empty, big_time stays "" and the banner asks the
                                            // user to wait.
                                            heat_store.keys().forEach { time ->
                                                val item = heat_store.getJSONObject(time)
                                                if (item.length() > 0){
                                                    if (big_time == ""){
                                                        big_time = time
                                                    }else{
                                                        // Keys are compared as integers, so "10" beats "9"
                                                        // where a string comparison would not; a key that is
                                                        // not a number makes toInt throw.
                                                        if (time.toInt()>big_time.toInt()){
                                                            big_time = time
                                                        }
                                                    }
                                                }
                                            }
                                            //filter
                                            println("4262")
                                            println("4262 $cell_zh")
                                            println("4262 big_time $big_time")
                                            when (big_time) {
                                                "" -> {
                                                    ube_map_bottom_zh("此位置資料更新中..稍候30秒")
                                                }
                                                else -> {
                                                    //arr
                                                    ube_map_bottom_zh("")
                                                    val result = heat_store.getJSONObject(big_time)
                                                    result.keys().forEach { id ->
                                                        val bx = result.getJSONArray(id)
                                                        val store_p = bx.getDouble(0)
                                                        val store_lv = bx.getInt(1)
                                                        val store_color = bx.getString(2)
                                                        // Rows follow the same [cellId, level, colour,
                                                        // alpha] layout as status 2. Each key of result is
                                                        // matched against map_h3_array cell ids when
                                                        // drawing, and p becomes the fill alpha.
                                                        array.put(JSONArray().put(id).put(store_lv).put(store_color).put(store_p))
                                                    }
                                                    //update h3 arr
                                                    map_h3_datas["$_type@$status"] = array
                                                    //update h3 ui
                                                    ube_map_marker("h3", status)
                                                }
                                            }
                                        }else{
                                            main.ube_toast("該位置無熱點資料")
                                        }
                                    }
                                }
                            }
                        }
                    }
                    when {
                        (map.cameraPosition.zoom > 13.98) -> {

                            // Status-3 rows are used once: after drawing they are set to null, so
                            // the next call fetches fresh data for the new camera target.
                            var float_poly_ui_update = status == 3
                            //render
                            map_h3_datas["$_type@$status"]?.let { list ->
                                //init
                                for (i in 0..< list.length()){
                                    val item = list.getJSONArray(i)
                                    val name = item.getString(0)
                                    val lv = item.getInt(1)
                                    val color = item.getString(2)
                                    val p = item.getDouble(3)
                                    //有此陣列 無繪製
                                    if (map_h3_array.containsKey(name) && !map_h3_polygon.containsKey(name)){
                                        map_h3_array[name]?.let { arr ->
                                            val list = mutableListOf<LatLng>()
                                            // Boundary entries are [lat, lng] pairs as produced by
                                            // cellToBoundary in ube_map_h3_fill.
                                            for (i in 0..< arr.length()){
                                                val item = arr.getJSONArray(i)
                                                list.add(LatLng(item.getDouble(0), item.getDouble(1)))
                                            }
                                            // ube_color_argb combines the row colour and its alpha
                                            // into a colour string for parseColor; the outline is
                                            // white at 0.1 with a 2 px stroke.
                                            map_h3_polygon[name] = map.addPolygon(
                                                PolygonOptions()
                                                    .addAll(list.toList())
                                                    .fillColor(Color.parseColor(main.ube_color_argb(color,p)))
                                                    .strokeColor(Color.parseColor(main.ube_color_argb("#FFFFFF",0.1)))
                                                    .strokeWidth(2f)
                                            )
                                        }
                                    } else {
                                        //已繪製的網格換上這份資料的顏色
                                        map_h3_polygon[name]?.fillColor = Color.parseColor(main.ube_color_argb(color,p))
                                    }
                                }
                                if (float_poly_ui_update){
                                    map_h3_datas["$_type@$status"] = null
                                }
                            }
                        }
                    }
                    return
                }
                else            -> {  return }
            }
            //init update
            if (status == 1){
                //ui_update
                val listMarker = mutableListOf<String>()
                // Status 1 queries only rows inside the visible bounds, scaling degrees by 10000
                // to match the stored integers; a south edge at 25.05 becomes la > 250500.
                map.projection.visibleRegion.latLngBounds.let { bounds ->
                    //add
                    val _sql = main.ube_sql("SELECT * FROM ube_points WHERE type = ${markerType.first} AND la > ${bounds.southwest.latitude*10000} AND la < ${bounds.northeast.latitude*10000} AND lo > ${bounds.southwest.longitude*10000} AND lo < ${bounds.northeast.longitude*10000}")
                    if (_sql.length() > 0){

                        // The image is looked up as "<layer>_mark", for example "gas_mark". If it
                        // is missing, no markers are added, but markers outside the view are still
                        // pruned below.
                        map_marker_bitmap["${_type}_mark"]?.let { marker_img ->
                            val bitmap = Bitmap.createScaledBitmap(marker_img, 80, 80, false)

                            // Counts every in-bounds row, including those past the limit.
                            var add = 0
                            for (i in 0..<_sql.length()){
                                val item = _sql.getJSONObject(i)

                                val _time = item.getInt("time")
                                val _la = item.getInt("la")
                                val _lo = item.getInt("lo")
                                val _more = item.getString("more")

                                // Rows are checked again against the bounds using the same /10000
                                // scaling as the marker position.
                                if (bounds.contains(LatLng(_la/10000.0,_lo/10000.0))) {
                                    add += 1
                                    // Counting continues past 300 without adding markers, so the
                                    // toast below can tell that the limit was exceeded.
                                    if (add>300){continue}
                                    // The row's time value serves as the marker id, so rows of one
                                    // layer with equal time share a single marker; existing
                                    // markers are kept as they are.
                                    if (!map_marker.containsKey("$_type@$_time")){
                                        // The row's more text travels in the snippet; the click
                                        // handler opens a dialog with "||" turned into line breaks
                                        // and passes the raw coordinates for the navigate option.
                                        map_marker["$_type@$_time"] =  map.addMarker(MarkerOptions().position(LatLng(_la/10000.0,_lo/10000.0)).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).snippet(_more).title("$_type@$_time").zIndex(1400f).anchor(0.5f, 0.5f))
                                        map_marker_function["$_type@$_time"] = { ite ->
                                            main.ube_dialog(markerType.second,ite.snippet.toString().replace("||","\n"),null, arrayOf("導航","關閉"),false, UbeMapNavigateClick(this, _la, _lo))
                                        }
                                    }
                                }
                            }
                            // Shown once per call when more than 300 visible rows were found; only
                            // the first 300 are drawn.
                            if (add>300){
                                main.ube_toast("筆數過多無法呈現，請放大地圖。")
                            }
                        }
                    }
                    //刪除無用
                    map_marker.forEach { (key, marker) ->
                        if (key.contains("$_type@") && marker != null) {
                            // Markers of this layer that have left the view are removed from the
                            // map; their keys are collected so map_marker is not changed during
                            // forEach.
                            if (!bounds.contains(marker.position)) {
                                marker.remove()
                                listMarker.add(key)
                            }
                        }
                    }
                }
                //刪除舊的
                listMarker.forEach {
                    // The matching click handlers stay in map_marker_function; a re-created marker
                    // gets a new handler assigned.
                    map_marker.remove(it)
                }
            }else{
                //刪除所有
                val listMarker = mutableListOf<String>()
                // Any status other than 1 clears the layer: every marker whose key contains
                // "<layer>@" is removed from the map and then from map_marker.
                map_marker.forEach { (key, marker) ->
                    if (key.contains("$_type@")){
                        marker?.remove()
                        listMarker.add(key)
                    }
                }
                //刪除舊的
                listMarker.forEach { map_marker.remove(it) }
            }
        }
    }


    /////////////////////////////////////////////////////////////////////
    // 內部函數 - 公開顯示UI
    /////////////////////////////////////////////////////////////////////
    fun ube_map_init() {

        //set text button
        ube_map_bottom_zh("")

        //view id
        val id_bt1 = fragment_view.findViewById<CardView>(R.id.bt1)
        // These lookups and the click handlers below run again on every ube_map_init call, that
        // is, after map load and after every camera stop, so each registration captures the values
        // read in that call.
        val id_bt2 = fragment_view.findViewById<CardView>(R.id.bt2)
        val id_bt3 = fragment_view.findViewById<CardView>(R.id.bt3)
        val id_bt4 = fragment_view.findViewById<CardView>(R.id.bt4)
        val id_bt5 = fragment_view.findViewById<CardView>(R.id.bt5)
        val id_bt6 = fragment_view.findViewById<CardView>(R.id.bt6)
        val id_bt7 = fragment_view.findViewById<CardView>(R.id.bt7)
        val id_bt8 = fragment_view.findViewById<CardView>(R.id.bt8)
        val id_bt9 = fragment_view.findViewById<CardView>(R.id.bt9)

        val id_btsub = fragment_view.findViewById<LinearLayout>(R.id.btsub)
        val id_bt1t = fragment_view.findViewById<TextView>(R.id.bt1t)
        val id_bt4t0 = fragment_view.findViewById<TextView>(R.id.bt4t0)
        val id_bt4bc = fragment_view.findViewById<LinearLayout>(R.id.bt4bc)
        val id_bt4t1 = fragment_view.findViewById<TextView>(R.id.bt4t1)
        val id_bt4t2 = fragment_view.findViewById<TextView>(R.id.bt4t2)
        val id_bt4t3 = fragment_view.findViewById<TextView>(R.id.bt4t3)
        val id_bt9t1 = fragment_view.findViewById<TextView>(R.id.bt9t1)
        // Sizes are raw pixels, and the new params replace whatever params the buttons had,
        // including margins.
        id_bt5.layoutParams = LinearLayout.LayoutParams(120,120)
        id_bt6.layoutParams = LinearLayout.LayoutParams(120,120)
        id_bt7.layoutParams = LinearLayout.LayoutParams(120,120)
        id_bt8.layoutParams = LinearLayout.LayoutParams(120,120)


        //////////////////////////////////////////////////////
        // click - init
        //////////////////////////////////////////////////////
        main.ube_onclick(id_bt1){
            // The remaining time shown is whatever the clock text currently reads; the buttons are
            // handled by UbeMapCopyClick.
            main.ube_dialog("顯示時間","您目前剩餘 ${id_bt1t.text} 的顯示時間，點擊增加即可重置回 24 小時。", null,arrayOf("複製","增加"),false, UbeMapCopyClick(this))
        }
        main.ube_onclick(id_bt2){
            // Both fine and coarse location must already be granted; if either is missing, a toast
            // is shown and nothing else happens, since this handler does not request permission.
            if (ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                main.ube_toast("權限缺失，無法獲得您所在的位置。")
                return@ube_onclick
            }
            map?.let { map ->
                if (map_location_client==null){
                    // The first tap turns on the blue-dot layer and starts high-accuracy updates
                    // every 10 seconds on the main looper; it does not move the camera.
                    map.setMyLocationEnabled(true)
                    map_location_client = LocationServices.getFusedLocationProviderClient(requireActivity())
                    map_location_listener = LocationListener { location ->
                        map_location = location
                    }
                    // 使用 Builder 來創建 LocationRequest
                    val locationRequest = LocationRequest.Builder(
                        Priority.PRIORITY_HIGH_ACCURACY, // 優先級
                        10_000L // 間隔時間（毫秒）
                    )
                    .build()
                    map_location_listener?.let {
                        map_location_client?.requestLocationUpdates(
                            locationRequest,
                            it,
                            Looper.getMainLooper()
                        )
                    }
                }else{
                    // Later taps animate to the last stored fix at zoom 13.99 or more, and do
                    // nothing until a fix has arrived.
                    map_location?.let { l ->
                        ube_map_smooth(LatLng(l.latitude,l.longitude),13.99f)
                    }
                }
            }
        }
        main.ube_onclick(id_bt3){
            // The user screen is added over main_frame rather than replacing it, so the map
            // fragment stays underneath and returns on back.
            main.supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_animation, R.anim.exit_animation, R.anim.enter_animation, R.anim.exit_animation).addToBackStack(null).add(R.id.main_frame, ube_user().apply {arguments = Bundle().apply { putString("any_you_want_to_send", "data")} },"FRAGMENT_UBE_USER").commit()

        }
        main.ube_onclick(id_bt5) {
            val image_enable = fragment_view.findViewById<ImageView>(R.id.bt5im)
            val items = arrayOf("中油加油站", "gogoro換電站", "ionex換電站","取消顯示")
            // The chosen station type is handled by UbeMapFilterClick, which also receives the
            // button and its image.
            main.ube_dialog("加油換電站", "請選擇您想呈現的資料", null, items,false, UbeMapFilterClick(this, image_enable, id_bt5))
        }
        main.ube_onclick(id_bt6) {
            val image_enable = fragment_view.findViewById<ImageView>(R.id.bt6im)
            // Toggles between 0 and 1, recolours the button, then redraws: 1 adds toilet markers
            // in the visible region, 0 removes every toilet marker.
            map_marker_status["toilet"] = if(map_marker_status["toilet"]==0){1}else{0}

            if (map_marker_status["toilet"] == 1){
                id_bt6.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#63DC99"))
                image_enable.setImageResource(R.drawable.toilet_enable)
            }else{
                id_bt6.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1F2B31"))
                image_enable.setImageResource(R.drawable.toilet)
            }
            ube_map_marker("toilet", map_marker_status["toilet"]!!)
        }
        main.ube_onclick(id_bt7) {
            // The chosen grid source is handled by UbeMapH3Click.
            main.ube_dialog(
                "地圖網格",
                "請選擇您想呈現的資料",
                null,
                arrayOf("我的接單熱地圖", "即時周邊營業中餐廳"),
                false,
                UbeMapH3Click(this)
            )
        }
        main.ube_onclick(id_bt8) {
            val image_enable = fragment_view.findViewById<ImageView>(R.id.bt8im)
            // Toggles the map style layer between 1 and 0 and passes the new value to
            // ube_map_marker.
            map_marker_status["sun"] = if(map_marker_status["sun"]==0){1}else{0}
            if (map_marker_status["sun"] == 1){
                id_bt8.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#63DC99"))
                image_enable.setImageResource(R.drawable.sun_enable)
            }else{
                id_bt8.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1F2B31"))
                image_enable.setImageResource(R.drawable.sun)
            }
            ube_map_marker("sun", map_marker_status["sun"]!!)
        }

        //////////////////////////////////////////////////////
        // const variables - init
        //////////////////////////////////////////////////////
        //info.json
        val _v = main.ube_kv("GET","LOOP","","取得分享的詳細資訊")
        // With no cached info, the panel texts keep their previous values and the info and event
        // setup below is skipped.
        if (_v != ""){
            JSONObject(_v).also { json ->
                //active status init
                if (json.has("info")){
                    json.getJSONObject("info").let { i ->
                        //VALUE
                        var value_online = i.optDouble("online",0.0)
                        var value_working = i.optDouble("working",0.0)
                        var value_points_sum = i.optDouble("touch_sum",0.0)
                        var value_wallet = i.optDouble("ad_balance",0.0)
                        var value_wallet_next = i.optDouble("ad_balance_diff",0.0)
                        var value_points_day = i.optDouble("touch_day",0.0)
                        var value_event = i.optJSONObject("event")?:JSONObject()
                        var value_event_top = i.optJSONObject("event_top")?:JSONObject()
                        // Guards the ratio against zero online users. Otherwise 3 working out of 4
                        // online shows "75%", and toInt truncates, so 2 of 3 shows "66%".
                        if (value_online == 0.0){
                            id_bt4t1.text = "0%"
                        }else{
                            id_bt4t1.text = "${(100 * (value_working / value_online)).toInt()}%"
                        }
                        id_bt4t2.text = "${value_online.toInt()}"
                        // Shows balance plus pending change to one decimal, for example 12.3 +
                        // 0.54 shows "12.8".
                        id_bt4t3.text = String.format("%.1f", value_wallet + value_wallet_next)
                        //set clicks
                        main.ube_onclick(id_bt4){
                            // The dialog lists the values captured when this init ran; each later
                            // init registers a click with fresh values.
                            val text_array = mutableListOf<String>()
                            text_array.add("上線夥伴： ${value_online.toInt()} 位")
                            text_array.add("跑單中伙伴： ${value_working.toInt()} 位")
                            text_array.add("本日總積分： ${String.format("%.1f", value_points_sum)}")
                            text_array.add("收益池： ${String.format("%.1f", value_wallet)} TWD")
                            text_array.add("收益池增益： ${String.format("%.1f", value_wallet_next)} TWD")
                            text_array.add("應用版本： 安卓${main.ube_version}")
                            main.ube_dialog("即時資訊",text_array.joinToString("\n"),null,arrayOf("關閉","介面說明"),false, UbeMapGuideClick(this))
                        }
                        //event list
                        var event_top = value_event_top.optString("text") ?: ""
                        // A missing or malformed colour makes parseColor throw, and the empty
                        // catch leaves the bar's background unchanged.
                        var event_top_color = value_event_top.optString("color") ?: "#000000"
                        try {
                            id_bt4bc.setBackgroundColor(Color.parseColor(event_top_color)) // 跟據 API 設定背景
                        } catch (e: Exception) { }
                        id_bt4t0.text = event_top
                        if (event_top.isEmpty()){id_bt4t0.visibility = View.GONE}else{id_bt4t0.visibility = View.VISIBLE}
                        // 取快照再移除，避免移除時跳過下一個子視圖
                        for (child in id_btsub.children.toList()) {
                            // Event images whose tag no longer matches a key of value_event are
                            // removed; children that are not ImageViews are never touched.
                            if (child is ImageView && !value_event.has(child.tag.toString())) {
                                // 如果子視圖是 ImageView 且不包含在 value_event 中
                                id_btsub.removeView(child)
                            }
                        }
                        // Only entries with tag 0 and non-empty b64 add an image; other tag values
                        // are ignored.
                        value_event.keys().forEach { id ->
                            val item = value_event.getJSONObject(id)
                            val type = item.optInt("tag",0)
                            val b64 = item.optString("b64","")
                            val url = item.optString("url","")
                            when (type) {
                                0 -> {
                                    if (b64.length > 0){
                                        try {
                                            // change stays true unless an ImageView tagged with
                                            // this id already exists, so each event image is added
                                            // at most once across inits.
                                            var change = true
                                            (0..<id_btsub.childCount).forEach { index ->
                                                val child = id_btsub.getChildAt(index)
                                                if (child is ImageView && child.tag == id) {
                                                    change = false
                                                }
                                            }
                                            if (change){
                                                val decodedBytes = Base64.decode(b64, Base64.DEFAULT)
                                                val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                                                //create
                                                var bitmap_init = Bitmap.createScaledBitmap(bitmap, 120, 120, false)
                                                // The decoded image is scaled to 120x120 and passed
                                                // through ube_br with a fixed colour before display.
                                                bitmap_init = main.ube_br(0f,40f,"#63DC99",bitmap_init)

                                                val imageView = ImageView(requireContext())
                                                imageView.setImageBitmap(bitmap_init)
                                                imageView.layoutParams = LinearLayout.LayoutParams(120, 120)
                                                imageView.setPadding(0, 0, 0, 0)
                                                // The id tag is what the removal loop above checks
                                                // against value_event.
                                                imageView.tag = id
                                                //click
                                                main.ube_onclick(imageView){
                                                    // Tapping the image opens ube_web over main_frame
                                                    // with the event's url.
                                                    main.supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_animation, R.anim.exit_animation, R.anim.enter_animation, R.anim.exit_animation).addToBackStack(null).add(R.id.main_frame, ube_web().apply {arguments = Bundle().apply { putString("url", url)} },"FRAGMENT_UBE_WEB").commit()
                                                }
                                                //init add view
                                                id_btsub.addView(imageView)
                                            }
                                        } catch (e: Exception) {
                                            // A bad base64 string or undecodable bytes (null
                                            // failing createScaledBitmap's non-null parameter)
                                            // land here, and no image is added for that event.
                                            println("轉換 base64 失敗")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // value_init
                if (json.has("value")){
                    json.getJSONObject("value").let { i ->
                        var last_value = i.optDouble("last_value",0.0)

                        //set
                        val _h = (last_value / 3600).toInt()
                        // last_value is in seconds: 5400 gives _h = 1 and _f = 30, shown as
                        // "01:30".
                        val _f = ((last_value % 3600) / 60).toInt()
                        id_bt1t.text = String.format("%02d:%02d", _h, _f)
                    }
                }
                // user init
                if (json.has("user")){
                    json.getJSONObject("user").let{ i ->
                        val uber_status = i.optString("uber_status","Online")
                        val uber_tokenState = i.optString("uber_tokenState","INACTIVE")
                        val uber_latitude = i.optDouble("uber_latitude",0.0)
                        val uber_longitude = i.optDouble("uber_longitude",0.0)
                        val uber_course = i.optDouble("uber_course",0.0)
                        val uber_speed = i.optDouble("uber_speed",0.0)
                        val uber_name = i.optString("uber_name","未知")
                        val uber_img = i.optString("uber_img","")
                        val ube_point = i.optDouble("ube_point",0.0)
                        val ube_wallet = i.optDouble("ube_wallet",0.0)
                        val ube_wallet_take = i.optString("ube_wallet_take","")
                        val ube_line_uid = i.optString("ube_line_uid","")
                    }
                }
            }
        }

        //////////////////////////////////////////////////////
        // map - init
        //////////////////////////////////////////////////////
        map?.let { map ->
            if (map.cameraPosition.zoom >= 13.98) {
                // At high zoom the visible bounds are converted into H3 cells first, and every
                // layer refresh happens inside the callback, so the h3 layer draws against the new
                // map_h3_array.
                val bounds = map.projection.visibleRegion.latLngBounds
                // 取得可視範圍內的 h3 網格後，清除範圍外的多邊形並更新圖標
                ube_map_h3_fill(bounds.northeast, bounds.southwest, 9) { c ->
                    map_h3_array.clear()
                    // map_h3_array is replaced, not merged, so it holds exactly the cells of the
                    // latest visible region.
                    c.keys().forEach { id ->
                        map_h3_array[id] = c.getJSONArray(id)
                    }
                    // Iterates a copy of the keys because entries are removed from map_h3_polygon
                    // inside the loop; polygons for cells that left the view are deleted.
                    map_h3_polygon.keys.toList().forEach { id ->
                        if (!map_h3_array.containsKey(id)) {
                            map_h3_polygon[id]?.remove()
                            map_h3_polygon.remove(id)
                        }
                    }
                    // Every layer is refreshed with its stored mode, in map_marker_status order.
                    map_marker_status.keys.forEach { key ->
                        ube_map_marker(key, map_marker_status[key]!!)
                    }
                }
            } else {
                //刪除所有網格
                map_h3_array.clear()
                // Below the threshold the whole grid is removed; the layers are still refreshed,
                // and the h3 branch draws nothing because its render step needs zoom above 13.98.
                map_h3_polygon.keys.toList().forEach { id ->
                    map_h3_polygon[id]?.remove()
                    map_h3_polygon.remove(id)
                }
                map_marker_status.keys.forEach { key ->
                    ube_map_marker(key, map_marker_status[key]!!)
                }
            }
        }
    }
}
