package P2

import android.location.Location

/** Resultado del motor de ubicación: la ubicación recibida. */
class c_2 private constructor(val location: Location) {
    companion object {
        @JvmStatic
        fun d(location: Location): c_2 = c_2(location)
    }
}
