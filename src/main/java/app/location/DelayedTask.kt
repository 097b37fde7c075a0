/*
 * Runnable with two jobs chosen by the private selector: the service constructor builds a task
 * that may re-record the last location, calls send() on the sender and reposts itself every
 * intervaloMs, while the FlutterJNI constructor builds a one-shot task that unregisters a texture.
 */
package app.location

import io.flutter.embedding.engine.FlutterJNI
import net.telehost.entregas.repartidor.ubicacion.UbicacionService

class DelayedTask private constructor(
    private val selector: Int,
    private val delay: Long,
    private val target: Any,
) : Runnable {

    // Tarea periódica del servicio de ubicación, reprogramada cada intervaloMs.
    constructor(service: UbicacionService, intervaloMs: Long) : this(0, intervaloMs, service)

    // Libera la textura indicada si el motor de Flutter sigue adjunto.
    constructor(textureId: Long, jni: FlutterJNI) : this(1, textureId, jni)

    override fun run() {
        when (selector) {
            0 -> {
                val servicio = target as UbicacionService
                // With lastPointMs at 100000 and now at 146000, 46000 ms have passed, so the point
                // is queued again; a lastPointMs of 0 skips this.
                servicio.lastLocation?.let { loc -> 
                    val ahora = System.currentTimeMillis()
                    // Si pasaron 45 s desde el último punto, vuelve a registrar la última ubicación.
                    if (servicio.lastPointMs != 0L && ahora - servicio.lastPointMs >= 45000L) {
                        val ts = UbicacionService.formatTs(ahora)
                        val bat = servicio.batteryPct()
                        val prec = if (loc.hasAccuracy()) loc.accuracy.toDouble() else null
                        servicio.cola.insertPoint(loc.latitude, loc.longitude, prec, ts, bat, null, null)
                        LocationChannel.sendPoint(loc.latitude, loc.longitude, if(loc.hasAccuracy()) loc.accuracy else null, ts, bat, null, null)
                        servicio.lastPointMs = ahora
                    }
                }
                servicio.sender.send()
                // Reposting this same instance keeps the cycle going until it is removed from the
                // handler.
                servicio.handler.postDelayed(this, delay)
            }
            else -> {
                val jni = target as FlutterJNI
                if (jni.isAttached) {
                    // For this selector, delay holds the texture id, not a time.
                    jni.unregisterTexture(delay)
                }
            }
        }
    }
}
