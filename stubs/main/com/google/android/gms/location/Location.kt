// Stand-in for Google Play services' fused location provider (the real one runs in Google Play
// services, which these machines don't have): updates come from the platform LocationManager's
// GPS provider, delivered to the listener on the given looper.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper

fun interface LocationListener { fun onLocationChanged(location: Location) }

object Priority { const val PRIORITY_HIGH_ACCURACY = 100 }

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        fun build() = LocationRequest(priority, intervalMillis)
    }
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val platformListeners = mutableMapOf<LocationListener, android.location.LocationListener>()

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, listener: LocationListener, looper: Looper) {
        val platform = platformListeners.getOrPut(listener) { android.location.LocationListener { listener.onLocationChanged(it) } }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, platform, looper)
    }

    fun removeLocationUpdates(listener: LocationListener) {
        platformListeners.remove(listener)?.let { manager.removeUpdates(it) }
    }
}

object LocationServices {
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}
