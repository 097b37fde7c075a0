/*
 * Runs the whole flow from start to stop in one test and prints what it sees without asserting
 * anything. It starts tracking through the ubicacion method channel and builds the service from
 * the intent the plug-in asked to start. It then feeds three fixes through the service's own
 * callback and drives both the main looper and the sender's looper until the back end holds three
 * points. Finally it changes mode and stops, handing each resulting intent to the service by hand.
 */
package app.location

import android.Manifest
import android.location.Location
import android.os.Looper
import backend.ServidorEntregas
import com.google.android.gms.location.LocationResult
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import java.time.Duration
import net.telehost.entregas.repartidor.ubicacion.UbicacionService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * El arranque del README: Robolectric hace de Android, el messenger de stubs/ hace de Flutter (Dart) y
 * ServidorEntregas de stubs/ hace de back end. Imprime lo que recibió Flutter y lo que aceptó el servidor.
 */
@RunWith(RobolectricTestRunner::class)
class EjemploRepartidor {
    @Test
    fun recorrido() {
        // Port 0 takes a free port. The token has to match the one passed to iniciar, or each
        // batch gets a 401 and the service stops.
        val servidor = ServidorEntregas(0, "token-demo")
        val app = RuntimeEnvironment.getApplication()
        // The main looper does not run by itself here. Idling it runs the callbacks and the posted
        // DelayedTask, and idleFor also moves the clock forward.
        val main = shadowOf(Looper.getMainLooper())
        val messenger = BinaryMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
        UbicacionPlugin().onAttachedToEngine(binding)
        HeadingPlugin().onAttachedToEngine(binding)
        val canal = "net.telehost.repartidor/ubicacion"
        val eventos = messenger.listen("$canal/eventos")
        // Granted before iniciar, which otherwise answers with the "permiso" error and starts
        // nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val iniciar = messenger.invokeMethod(canal, "iniciar",
            mapOf("modo" to "enLinea", "urlBase" to servidor.url(), "token" to "token-demo", "entregasHoy" to 2))
        println("iniciar -> ${iniciar.value}")
        // Robolectric does not run the intent the plug-in started, so the service is built from it
        // here; 1 is the startId.
        val servicio = Robolectric.buildService(UbicacionService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

        // El dispositivo entrega tres ubicaciones, una por intervalo.
        for ((i, lat) in listOf(-34.6037, -34.6045, -34.6051).withIndex()) {
            val loc = Location("fused").apply { latitude = lat; longitude = -58.3816 - i * 0.001; accuracy = 6f; speed = 4f }
            servicio.get().callback.onLocationResult(LocationResult.create(listOf(loc)))
            // 30 s is the enLinea interval, so the periodic task runs once after each fix.
            main.idleFor(Duration.ofSeconds(30))
        }
        // Deja subir el lote en el hilo del sender.
        val fin = System.currentTimeMillis() + 10000
        // The upload is real HTTP on another thread, so this loop waits on the wall clock for at
        // most 10 s. It ends without failing if fewer than three points arrived.
        while (servidor.puntos.size < 3 && System.currentTimeMillis() < fin) {
            // The sender's HandlerThread looper is separate from the main one. Idling its shadow
            // runs the queued SenderTask.
            shadowOf(servicio.get().sender.handler.looper).idle()
            main.idleFor(Duration.ofSeconds(30))
            Thread.sleep(50)
        }
        println("estado -> ${messenger.invokeMethod(canal, "estado", mapOf()).value}")

        println("getHeading -> ${messenger.invokeMethod("net.telehost.repartidor/heading", "getHeading", mapOf()).value} (sin sensores)")
        println("cambiarModo -> ${messenger.invokeMethod(canal, "cambiarModo", mapOf("modo" to "enReparto")).value}")
        // Hands the CAMBIAR_MODO intent from cambiarModo to the running service with startId 2.
        servicio.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        println("detener -> ${messenger.invokeMethod(canal, "detener", mapOf()).value}")
        // The DETENER intent: the service stops itself inside this startCommand.
        servicio.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        // Runs whatever is still queued on the main looper before the final estado call.
        main.idle()
        println("estado -> ${messenger.invokeMethod(canal, "estado", mapOf()).value}")

        eventos.received.forEach { println("Flutter recibió: $it") }
        servidor.puntos.forEach { println("El servidor guarda: $it") }
        servidor.detener()
    }
}
