/*
 * Drives UbicacionPlugin over the stub messenger and builds UbicacionService from each intent the
 * plug-in asks to start. It checks that points reach both Flutter and the stub back end, that a
 * 401 stops the service, that a refused connection causes backoff, and that a stale point is
 * re-recorded after 45 s. It also covers stopping, changing mode, and upgrading a version 1 point
 * database. Uploads happen on the sender's HandlerThread over real HTTP, so waits go through
 * esperar, which idles every Robolectric looper and sleeps on the wall clock for up to 10 s.
 */
package app.location

import android.Manifest
import android.app.Application
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.os.BatteryManager
import android.os.Looper
import java.time.Duration
import backend.ServidorEntregas
import com.google.android.gms.location.LocationResult
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import net.telehost.entregas.repartidor.ubicacion.UbicacionService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

// Flutter (vía el messenger de stubs/) -> UbicacionPlugin -> UbicacionService -> UbicacionSender -> back end de stubs/.
@RunWith(RobolectricTestRunner::class)
class UbicacionTest {
    private lateinit var app: Application
    private val messenger = BinaryMessenger()
    private val servidor = ServidorEntregas(0, "tok")
    private val canal = "net.telehost.repartidor/ubicacion"

    @Before
    fun attach() {
        app = RuntimeEnvironment.getApplication()
        UbicacionPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
    }

    @After
    fun stop() = servidor.detener()

    private fun invocar(metodo: String, args: Map<String, Any>) = messenger.invokeMethod(canal, metodo, args)

    /**
     * No modo is passed. entregasHoy is 3, which the mode test reads back later.
     */
    private fun iniciar(urlBase: String = servidor.url(), token: String = "tok"): ServiceController<UbicacionService> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(true, invocar("iniciar", mapOf("urlBase" to urlBase, "token" to token, "entregasHoy" to 3)).value)
        return arrancar()
    }

    // Robolectric crea el servicio a partir del intent que el plug-in pidió arrancar.
    private fun arrancar(): ServiceController<UbicacionService> =
        Robolectric.buildService(UbicacionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    private fun ubicacion(servicio: UbicacionService, lat: Double) {
        // El envío que pidió el arranque (cola vacía) debe terminar antes; si no, el siguiente se descarta.
        esperar { !servicio.sender.running.get() }
        val loc = Location("fused").apply { latitude = lat; longitude = -58.4; accuracy = 5f; speed = 2f }
        servicio.callback.onLocationResult(LocationResult.create(listOf(loc)))
        // Pasa el intervalo de enLinea: la DelayedTask vuelve a correr y pide el envío.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    }

    private fun esperar(condicion: () -> Boolean) {
        // 10_000_000_000 ns is a 10 s deadline on the monotonic clock.
        val fin = System.nanoTime() + 10_000_000_000
        while (!condicion() && System.nanoTime() < fin) {
            // getAllLoopers also includes the sender's HandlerThread looper, so queued SenderTasks
            // run here too.
            ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
            Thread.sleep(20)
        }
        // Asserts once more, so a timeout fails the test instead of returning quietly.
        assertTrue(condicion())
    }

    private fun prefs() = LocationChannel.getPrefs(app)

    @Test
    fun iniciarRechazaArgumentosYFaltaDePermiso() {
        // A missing urlBase gives "args", and a missing permission gives "permiso". Neither case
        // starts the service, and an unknown method reports not implemented.
        assertEquals("args", invocar("iniciar", mapOf("token" to "tok")).errorCode)
        assertEquals("permiso", invocar("iniciar", mapOf("urlBase" to servidor.url(), "token" to "tok")).errorCode)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(invocar("nada", mapOf()).implemented)
    }

    @Test
    fun puntoEncoladoEmitidoYSubido() {
        val eventos = messenger.listen("$canal/eventos")
        val servicio = iniciar().get()
        // 1001 is the service's notification id.
        assertEquals(1001, shadowOf(servicio).lastForegroundNotificationId)
        // A capacity of 80 passes batteryPct's 0..100 range and shows up as bateria_pct.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        ubicacion(servicio, -34.6)
        esperar { servidor.puntos.size == 1 }
        assertEquals(-34.6, servidor.puntos[0].getDouble("lat"), 0.0)
        // speed = 2f arrives as speed_mps 2.0.
        assertEquals(2.0, servidor.puntos[0].getDouble("speed_mps"), 0.0)
        assertEquals(80, servidor.puntos[0].getInt("bateria_pct"))
        val punto = eventos.received.last() as Map<*, *>
        assertEquals("punto", punto["tipo"])
        assertEquals(-34.6, punto["lat"])
        // ultimo_envio_ts is written by the success callback after the upload, possibly after the
        // server has already stored the point, hence a second wait.
        esperar { prefs().getLong("ultimo_envio_ts", 0) > 0 }
        val estado = invocar("estado", mapOf()).value as Map<*, *>
        assertEquals(0, estado["puntosEnCola"])
        assertEquals(true, estado["corriendo"])
    }

    @Test
    fun tokenRechazadoDetieneElServicio() {
        val eventos = messenger.listen("$canal/eventos")
        // "otro" differs from the server's "tok", so the batch is refused with 401.
        val servicio = iniciar(token = "otro").get()
        ubicacion(servicio, -34.6)
        esperar { eventos.received.any { (it as Map<*, *>)["codigo"] == "no_autorizado" } }
        assertTrue(servicio.sender.unauthorized.get())
        // detener is posted to the main looper, which esperar idles.
        esperar { !prefs().getBoolean("corriendo", true) }
        assertTrue(shadowOf(servicio).isStoppedBySelf)
        // A refused batch is not stored.
        assertTrue(servidor.puntos.isEmpty())
    }

    @Test
    fun envioFallidoReintentaConBackoff() {
        // With the server stopped, the connection fails. The first retry doubles the backoff from
        // 30000 to 60000 ms, and the point stays unsent.
        servidor.detener()
        val servicio = iniciar().get()
        ubicacion(servicio, -34.6)
        esperar { servicio.sender.backoffMillis == 60000L && !servicio.sender.running.get() }
        assertEquals(1, servicio.cola.countUnsent())
    }

    @Test
    fun tareaVuelveARegistrarTras45s() {
        // No stub server listens at this URL, so uploads fail and points stay in the queue for
        // counting.
        val servicio = iniciar(urlBase = "http://127.0.0.1:9").get()
        ubicacion(servicio, -34.6)
        // A separate task run directly, not through the handler.
        val tarea = DelayedTask(servicio, 30000)
        tarea.run()
        // The point is fresh, so run records nothing new.
        assertEquals(1, servicio.cola.countUnsent())
        // 46000 ms is past the 45 s limit, so the next run records again and refreshes
        // lastPointMs.
        servicio.lastPointMs = System.currentTimeMillis() - 46000
        tarea.run()
        assertEquals(2, servicio.cola.countUnsent())
        assertTrue(System.currentTimeMillis() - servicio.lastPointMs < 45000)
    }

    @Test
    fun detenerParaElServicio() {
        val controlador = iniciar()
        // The plug-in answers true and only asks for a start with the DETENER action; the service
        // stops when that intent is delivered.
        assertEquals(true, invocar("detener", mapOf()).value)
        val intent = shadowOf(app).nextStartedService
        assertEquals(UbicacionService.ACCION_DETENER, intent.action)
        controlador.withIntent(intent).startCommand(0, 2)
        assertFalse(prefs().getBoolean("corriendo", true))
        assertTrue(shadowOf(controlador.get()).isStoppedBySelf)
        assertTrue(shadowOf(controlador.get()).isForegroundStopped)
    }

    @Test
    fun cambiarModoConservaEntregasSiSeOmiten() {
        val controlador = iniciar()
        // entregasHoy is omitted, so the stored 3 must survive and show in the notification.
        invocar("cambiarModo", mapOf("modo" to "enReparto"))
        controlador.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals("enReparto", prefs().getString("modo", null))
        assertEquals(3, prefs().getInt("entregas_hoy", 0))
        val texto = shadowOf(controlador.get()).lastForegroundNotification.extras.getString("android.text")
        assertEquals("Entregas hoy: 3", texto)
    }

    @Test
    fun baseVersion1SeActualiza() {
        // Same file name as the point database. It is built by hand with the version 1 table,
        // which has no heading or speed columns.
        val archivo = app.getDatabasePath("ubicacion_nativa.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(archivo, null).use { db ->
            db.execSQL("CREATE TABLE puntos (id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL NOT NULL, lng REAL NOT NULL, " +
                "precision_m REAL, ts TEXT NOT NULL, bateria_pct INTEGER, enviado INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("INSERT INTO puntos (lat, lng, ts) VALUES (?, ?, ?)", arrayOf<Any>(-34.6, -58.4, "2026-01-01T00:00:00.000Z"))
            db.version = 1
        }
        // Opening at version 1 must upgrade the table. The old row comes first with a null
        // heading, and the new row keeps 90.0 and 3.0.
        val cola = PointDatabase(app)
        cola.insertPoint(-34.7, -58.5, null, "2026-01-01T00:00:10.000Z", 80, 90.0, 3.0)
        val puntos = cola.getUnsentPoints()
        assertNull(puntos[0].heading)
        assertEquals(90.0, puntos[1].heading!!, 0.0)
        assertEquals(3.0, puntos[1].speedMps!!, 0.0)
    }
}
