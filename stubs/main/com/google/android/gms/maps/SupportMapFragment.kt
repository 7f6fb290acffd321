// Stand-in for the Google Maps SDK's SupportMapFragment: a Fragment whose view shows the
// GoogleMap stand-in plainly (style colour, polygons, marker icons), passes taps to markers and
// pans the camera on a drag; getMapAsync hands the map over on the main looper.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

fun interface OnMapReadyCallback { fun onMapReady(googleMap: GoogleMap) }

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapView(requireContext(), map).also { map.view = it }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    private class MapView(context: Context, private val map: GoogleMap) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var downX = 0f
        private var downY = 0f
        private var dragged = false

        override fun onDraw(canvas: Canvas) {
            // Only the style's first #RRGGBB colour is used, as a plain background; the real SDK
            // applies its styling rules to map features.
            val colour = map.mapStyle?.json?.let { Regex("#[0-9a-fA-F]{6}").find(it)?.value }
            canvas.drawColor(Color.parseColor(colour ?: "#E5E3DF"))
            val projection = map.projection
            for (polygon in map.polygons) {
                val path = Path()
                polygon.points.forEachIndexed { i, point ->
                    val p = projection.toScreenLocation(point)
                    if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                }
                path.close()
                // Polygon strokes are never drawn here, unlike the real SDK.
                paint.style = Paint.Style.FILL
                paint.color = polygon.fillColor
                canvas.drawPath(path, paint)
            }
            for (marker in map.markers.sortedBy { it.zIndex }) {
                // Icon-less markers are skipped; the real SDK draws its default marker.
                val bitmap = marker.iconDescriptor?.bitmap ?: continue
                val p = projection.toScreenLocation(marker.position)
                canvas.drawBitmap(bitmap, p.x - bitmap.width / 2f, p.y - bitmap.height / 2f, null)
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; dragged = false }
                MotionEvent.ACTION_MOVE -> {
                    map.pan(event.x - downX, event.y - downY)
                    downX = event.x; downY = event.y; dragged = true
                }
                MotionEvent.ACTION_UP -> if (!dragged) map.tap(event.x, event.y)
            }
            return true
        }
    }
}
