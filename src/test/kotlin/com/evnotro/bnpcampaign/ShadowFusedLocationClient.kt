/*
 * Robolectric shadow of FusedLocationProviderClient, switched on per test with @Config(shadows =
 * ...): a location request posts one fixed fix, -6.8915 and 107.6107, to the callback on the given
 * looper and returns no Task; removing updates does nothing.
 */
package com.evnotro.bnpcampaign

import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Task
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Play services' side of the location client, which is not on the host: hands out one fix. */
@Implements(FusedLocationProviderClient::class)
class ShadowFusedLocationClient {
    @Implementation
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void>? {
        val fix = Location("fused")
        fix.latitude = -6.8915
        fix.longitude = 107.6107
        // Posting means the fix arrives only when the test runs that looper; a null looper throws
        // here.
        Handler(looper!!).post { callback.onLocationResult(LocationResult.create(listOf(fix))) }
        return null
    }

    @Implementation
    fun removeLocationUpdates(callback: LocationCallback): Task<Void>? = null
}
