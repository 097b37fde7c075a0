/*
 * Forwards GPS points and errors to a Flutter EventSink as maps, always delivering them through
 * the main looper. It also keeps the last point map so other code, such as the heading plugin, can
 * read the current position without waiting for an event.
 */
package app.location

import io.flutter.plugin.common.EventChannel

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

/**
 * Bus de salida GPS hacia Flutter: postea los eventos al EventSink en el hilo
 * principal. Si el sink está en null, el envío no hace nada.
 */
internal object LocationChannel {

    /**
     * Volatile so a write from any thread is visible to the posted runnables. It is read when a
     * runnable runs, not when it is posted, so clearing it drops events that are already queued.
     */
    @Volatile
    var eventSink: EventChannel.EventSink? = null

    val mainHandler = Handler(Looper.getMainLooper())

    private const val PREFS_NAME = "ubicacion_nativa"

    /**
     * Último payload de punto emitido. El plugin de rumbo toma de acá la
     * posición para calcular la declinación geomagnética.
     */
    @Volatile
    var latestPayload: Map<String, Any?>? = null
        private set

    fun getPrefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun sendPoint(
        lat: Double,
        lng: Double,
        precisionM: Float?,
        ts: String,
        batteryPct: Int?,
        heading: Float?,
        speed: Float?,
    ) {
        val payload =
            mapOf<String, Any?>(
                "tipo" to "punto",
                "lat" to lat,
                "lng" to lng,
                "precision_m" to precisionM,
                "ts" to ts,
                "bateria_pct" to batteryPct,
                "rumbo" to heading,
                "velocidad" to speed,
            )
        // Stored before posting, so readers see the new position even when no sink is attached.
        latestPayload = payload
        mainHandler.post { eventSink?.success(payload) }
    }

    fun sendError(code: String, message: String) {
        val payload =
            mapOf(
                "tipo" to "error",
                "codigo" to code,
                "mensaje" to message,
            )
        mainHandler.post { eventSink?.success(payload) }
    }
}
