/*
 * Receives fused location updates and routes them by idx: with idx 0 the last location goes to
 * UbicacionService.onLocation, and with any other idx it is converted and handed to ref, with a
 * warning logged when none is present.
 */
package app.location

import android.util.Log
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import net.telehost.entregas.repartidor.ubicacion.UbicacionService
import org.maplibre.android.location.engine.LocationEngineCallback
import org.maplibre.android.location.engine.LocationEngineResult

internal class EngineLocationCallback<T>(val ref: T, val idx: Int) : LocationCallback() {

    override fun onLocationAvailability(locationAvailability: LocationAvailability) {
        if (idx == 1) {
            if (!locationAvailability.isLocationAvailable) {
                Log.w("GMSLocationEngine", "Location temporarily unavailable. You can still receive location updates.")
            }
        }
    }

    override fun onLocationResult(locationResult: LocationResult) {
        if (idx == 0) {
            locationResult.lastLocation?.let {
                (ref as UbicacionService).onLocation(it)
            }
            return
        }
        // Unlike the idx 0 path, a null last location here is logged rather than ignored.
        locationResult.lastLocation?.let { location ->
            (ref as LocationEngineCallback<LocationEngineResult>).onSuccess(LocationEngineResult.create(location))
        } ?: Log.w("GMSLocationEngine", "onLocationResult received but getLastLocation was null.")
    }
}
