/*
 * Tests the heading plug-in against Robolectric's SensorManager. Each heading test registers
 * shadow sensors, attaches the plug-in, pushes sensor events, and reads both the headingStream
 * events and the getHeading method. Expected headings are the declination at the point
 * LocationChannel last emitted; each heading test calls declinacion first, which both emits that
 * point and computes the value. Two further tests cover DelayedTask with the FlutterJNI stub and
 * EngineLocationCallback with index 1.
 */
package app.location

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationResult
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.location.engine.LocationEngineCallback
import org.maplibre.android.location.engine.LocationEngineResult
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

// HeadingPlugin alimentado por el SensorManager de Robolectric; DelayedTask con FlutterJNI; EngineLocationCallback idx 1.
@RunWith(RobolectricTestRunner::class)
class RumboTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensores = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val messenger = BinaryMessenger()
    private val plugin = HeadingPlugin()

    private fun conSensores(vararg tipos: Int): List<Sensor> {
        // Sensors go into the shadow SensorManager before the plug-in attaches. They come back in
        // the order given, so callers can destructure them.
        val lista = tipos.map { ShadowSensor.newInstance(it).also { s -> shadowOf(sensores).addSensor(s) } }
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        return lista
    }

    private fun enviar(sensor: Sensor, vararg valores: Float) {
        shadowOf(sensores).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, valores).build())
        // Runs anything the plug-in posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rumbo() = messenger.invokeMethod("net.telehost.repartidor/heading", "getHeading", mapOf()).value

    // Declinación en el último punto que LocationChannel emitió (Buenos Aires, unos -9°).
    private fun declinacion(): Double {
        // Only the position matters here; the timestamp and optional fields are fixed or null.
        LocationChannel.sendPoint(-34.6, -58.4, null, "2026-01-01T00:00:00.000Z", null, null, null)
        // Positive declination is east. Near Buenos Aires it is negative, so about -9 maps to (-9
        // + 360) % 360 = 351 in the tests.
        return GeomagneticField(-34.6f, -58.4f, 0f, System.currentTimeMillis()).declination.toDouble()
    }

    @Test
    fun acelerometroYMagnetometroDanRumboVerdadero() {
        val esperado = (declinacion() + 360.0) % 360.0
        val (acel, mag) = conSensores(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        val eventos = messenger.listen("net.telehost.repartidor/headingStream")
        // Before any sensor event getHeading answers null.
        assertNull(rumbo())
        // Teléfono horizontal con el eje Y hacia el norte magnético.
        enviar(acel, 0f, 0f, 9.81f)
        enviar(mag, 0f, 20f, -40f)
        val ultimo = eventos.received.last() as Map<*, *>
        assertEquals(esperado, ultimo["heading"] as Double, 0.5)
        assertEquals(true, ultimo["reliable"])
        assertEquals(esperado, rumbo() as Double, 0.5)
        // Precisión baja: se avisa una vez y el rumbo sigue llegando marcado como no confiable.
        plugin.onAccuracyChanged(mag, SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        plugin.onAccuracyChanged(mag, SensorManager.SENSOR_STATUS_UNRELIABLE)
        enviar(mag, 0f, 20f, -40f)
        // Warnings are one-key maps {reliable: false}; heading events carry more keys.
        assertEquals(listOf(mapOf("reliable" to false)), eventos.received.filter { (it as Map<*, *>).size == 1 })
        assertEquals(false, (eventos.received.last() as Map<*, *>)["reliable"])
    }

    @Test
    fun sinAcelerometroUsaVectorDeRotacion() {
        val esperado = (declinacion() + 360.0) % 360.0
        // Only the rotation sensor is kept. The magnetometer is registered but gets no events.
        val (rotacion) = conSensores(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD)
        val eventos = messenger.listen("net.telehost.repartidor/headingStream")
        // Values x, y, z = 0 and scalar 1 are the identity rotation, so azimuth is 0 and the
        // expected heading is again the declination; the fifth value is the accuracy.
        enviar(rotacion, 0f, 0f, 0f, 1f, 0f)
        assertEquals(esperado, (eventos.received.last() as Map<*, *>)["heading"] as Double, 0.5)
    }

    @Test
    fun sinSensoresDaErrorNoSensor() {
        conSensores()
        val eventos = messenger.listen("net.telehost.repartidor/headingStream")
        // With no sensors, listening yields exactly one event, an error map.
        assertEquals("no_sensor", (eventos.received.single() as Map<*, *>)["error"])
    }

    @Test
    fun tareaDeTexturaSoloConMotorAdjunto() {
        val suelto = FlutterJNI()
        // A FlutterJNI never attached gets no unregisterTexture call.
        DelayedTask(7L, suelto).run()
        assertTrue(suelto.unregisteredTextures.isEmpty())
        val adjunto = FlutterJNI().apply { attachToNative() }
        DelayedTask(7L, adjunto).run()
        // Once attached, texture 7 is unregistered exactly once.
        assertEquals(listOf(7L), adjunto.unregisteredTextures)
    }

    @Test
    fun motorDeUbicacionRecibeElResultado() {
        val recibidos = mutableListOf<LocationEngineResult>()
        val callback = EngineLocationCallback(object : LocationEngineCallback<LocationEngineResult> {
            override fun onSuccess(result: LocationEngineResult) { recibidos.add(result) }
            override fun onFailure(exception: Exception) {}
        }, 1)
        val loc = Location("fused").apply { latitude = -34.6 }
        callback.onLocationResult(LocationResult.create(listOf(loc)))
        // An empty result must not reach onSuccess, so single() still holds the first one, the
        // same Location object.
        callback.onLocationResult(LocationResult.create(listOf()))
        assertSame(loc, recibidos.single().lastLocation)
    }
}
