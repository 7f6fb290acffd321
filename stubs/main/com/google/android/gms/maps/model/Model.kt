// Stand-in for the Google Maps SDK's model classes (the real SDK draws through Google Play
// services, which these machines don't have): only what the app calls.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

data class LatLng(val latitude: Double, val longitude: Double)

/**
 * This stub does not check that the southwest latitude is at most the northeast latitude; the real
 * constructor throws IllegalArgumentException.
 */
class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    /** A box whose west edge lies east of its east edge crosses the antimeridian. */
    fun contains(point: LatLng): Boolean {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false
        return if (southwest.longitude <= northeast.longitude) {
            point.longitude >= southwest.longitude && point.longitude <= northeast.longitude
        } else {
            point.longitude >= southwest.longitude || point.longitude <= northeast.longitude
        }
    }
}

class CameraPosition(val target: LatLng, val zoom: Float)

class VisibleRegion(val latLngBounds: LatLngBounds)

class MapStyleOptions(val json: String)

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image)
}

class MarkerOptions {
    internal var position = LatLng(0.0, 0.0)
    internal var title: String? = null
    internal var snippet: String? = null
    internal var icon: BitmapDescriptor? = null
    internal var zIndex = 0f

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(text: String?) = apply { title = text }
    fun snippet(text: String?) = apply { snippet = text }
    fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }
    fun zIndex(index: Float) = apply { zIndex = index }
    /**
     * The anchor is ignored, so the map view here always centres icons on the position; the real
     * SDK anchors at bottom centre by default.
     */
    fun anchor(u: Float, v: Float) = this
}

class Marker internal constructor(options: MarkerOptions, private val removed: (Marker) -> Unit) {
    var position: LatLng = options.position
    val title: String? = options.title
    val snippet: String? = options.snippet
    val zIndex: Float = options.zIndex
    var iconDescriptor: BitmapDescriptor? = options.icon
        private set

    fun setIcon(descriptor: BitmapDescriptor?) { iconDescriptor = descriptor }
    fun remove() = removed(this)
}

class PolygonOptions {
    internal val points = mutableListOf<LatLng>()
    internal var fillColor = 0
    internal var strokeColor = 0xFF000000.toInt()
    internal var strokeWidth = 10f

    fun addAll(latLngs: Iterable<LatLng>) = apply { points.addAll(latLngs) }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
}

class Polygon internal constructor(options: PolygonOptions, private val removed: (Polygon) -> Unit) {
    val points: List<LatLng> = options.points.toList()
    var fillColor = options.fillColor
    val strokeColor = options.strokeColor
    val strokeWidth = options.strokeWidth

    fun remove() = removed(this)
}
