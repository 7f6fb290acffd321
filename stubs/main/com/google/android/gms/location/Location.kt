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
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, listener: LocationListener, looper: Looper) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f,
            android.location.LocationListener { listener.onLocationChanged(it) }, looper)
    }
}

object LocationServices {
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}
