/*
 * Streams a true-north compass heading to Flutter. onListen prefers the accelerometer and
 * magnetometer pair, falls back to the rotation vector sensor when either is missing, and
 * registers for events. onSensorChanged fills rotationMatrix, and computeHeading turns it into an
 * azimuth, adds the declination derived from LocationChannel's latest point, and posts the result.
 * A method call returns the last heading, and accuracy changes are sent as separate reliable flags
 * without stopping the stream. Buffers and filter state are reused across readings, and onListen
 * resets the first-reading flags so each subscription restarts the smoothing.
 */
package app.location

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper

import kotlin.math.abs

/**
 * Plugin de rumbo/norte. Streamea el heading del teléfono a través de un
 * EventChannel; la calidad de precisión se informa aparte y pasar a baja
 * NO detiene el streaming.
 *
 * Sensor: `ACCELEROMETER + MAGNETIC_FIELD` preferido; si no existen,
 * fallback `TYPE_ROTATION_VECTOR`. Se remappean los ejes según la pose y se
 * compensa con la declinación geomagnética (GeomagneticField) para dar
 * rumbo verdadero, no magnético crudo.
 */
class HeadingPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, SensorEventListener {

    private var methodChannel: MethodChannel? = null
    private var streamChannel: EventChannel? = null
    private var eventSink: EventChannel.EventSink? = null

    private var sensorManager: SensorManager? = null

    private var rotationSensor: Sensor? = null
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    // Declinación geomagnética cacheada. Se refresca cada ~60 s usando el
    // último fix GPS disponible.
    private var declination = 0.0
    /**
     * Starts at 0, so the first computed heading tries a declination refresh right away.
     */
    private var declinationTimeMs = 0L

    // Pose aproximada con histéresis sobre |R[8]|; decide si se remappean los
    // ejes antes de calcular el azimuth.
    private var nearFlat = false

    // true si se usa TYPE_ROTATION_VECTOR; false con la fusión
    // ACCELEROMETER + MAGNETIC_FIELD.
    private var usingRotationVector = true

    // Vectores suavizados de la fusión ACCELEROMETER + MAGNETIC_FIELD.
    private val gravity = FloatArray(3)
    private val magneticField = FloatArray(3)

    // Buffers reutilizados para no alocar arrays por lectura.
    private val rotationMatrix = FloatArray(9)
    private val remappedMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    // Scratch para recortar el rotation-vector a 4 componentes sin alocar.
    private val quaternionBuffer = FloatArray(4)

    // Heading calibrado actual (grados, rumbo verdadero). -1 = todavía no hay lectura.
    private var lastHeading: Double = -1.0

    // --- FlutterPlugin ---

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The SensorManager is taken once per engine attachment. onListen returns early without
        // it, so streaming only works while the plugin is attached.
        sensorManager = binding.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        val messenger = binding.binaryMessenger
        methodChannel = MethodChannel(messenger, "net.telehost.repartidor/heading")
            .also { it.setMethodCallHandler(this) }

        streamChannel = EventChannel(messenger, "net.telehost.repartidor/headingStream")
            .also { it.setStreamHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Liberar el sensor por si la escucha sigue activa.
        try {
            // Unregistering this listener removes every sensor it was registered for, whichever
            // path onListen chose.
            sensorManager?.unregisterListener(this)
        } catch (e: Exception) {
        }
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        streamChannel?.setStreamHandler(null)
        streamChannel = null
        eventSink = null
        sensorManager = null
    }

    // --- MethodChannel ---

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // getHeading answers null until computeHeading has run, because lastHeading starts at -1
        // and computed headings fall in [0, 360).
        when (call.method) {
            // Último calibrado disponible (null si todavía no hay lectura).
            "getHeading" ->
                result.success(if (lastHeading >= 0.0) lastHeading else null)
            else -> result.notImplemented()
        }
    }

    // --- EventChannel ---

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
        // Without a SensorManager the sink is kept but no sensor is registered, so no heading
        // events arrive.
        val sm = sensorManager ?: return

        // La primera lectura de cada suscripción siembra el filtro de paso bajo.
        firstAccelerometerReading = true
        firstMagnetometerReading = true

        rotationSensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magnetometer = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        val accel = accelerometer
        val mag = magnetometer
        // The pair is used only when both sensors exist, since getRotationMatrix needs both
        // vectors. Otherwise the rotation vector alone supplies the orientation, and with neither
        // the stream gets a no_sensor error.
        when {
            // Preferido: accel + mag.
            accel != null && mag != null -> {
                // Clearing this flag lets onSensorChanged process accelerometer and magnetometer
                // events; on the rotation vector path they are ignored.
                usingRotationVector = false
                sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME)
                sm.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME)
            }
            rotationSensor != null -> {
                usingRotationVector = true
                sm.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME)
            }
            else -> eventSink?.error("no_sensor", "Sin sensor de rumbo en este dispositivo", null)
        }
    }

    override fun onCancel(arguments: Any?) {
        stopListening()
    }

    private fun stopListening() {
        // Clearing the sink first makes runnables already posted by computeHeading find null and
        // drop their events.
        eventSink = null
        try {
            sensorManager?.unregisterListener(this)
        } catch (e: Exception) {
        }
    }

    // --- SensorEventListener ---

    // true hasta la primera lectura de cada sensor en la suscripción actual.
    private var firstAccelerometerReading = true
    private var firstMagnetometerReading = true

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                if (!usingRotationVector) {
                    lowPassFilter(gravity, event.values, firstAccelerometerReading)
                    firstAccelerometerReading = false
                }
            }
            // Headings are computed only on magnetometer events, so the output rate follows the
            // magnetometer; accelerometer events only update the smoothed gravity.
            Sensor.TYPE_MAGNETIC_FIELD -> {
                if (!usingRotationVector) {
                    lowPassFilter(magneticField, event.values, firstMagnetometerReading)
                    firstMagnetometerReading = false
                    // La matriz de rotación solo se calcula si ya vino la gravedad.
                    if (!firstAccelerometerReading) {
                        // getRotationMatrix returns false when gravity and field cannot define an
                        // orientation, such as in free fall. That reading then produces no
                        // heading.
                        if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, magneticField)) {
                            computeHeading()
                        }
                    }
                }
            }
            Sensor.TYPE_ROTATION_VECTOR -> {
                // Truncar a las 4 primeras componentes (buffer reutilizado,
                // sin alocación por lectura).
                val v = event.values
                val q =
                    if (v.size > 4) {
                        System.arraycopy(v, 0, quaternionBuffer, 0, 4)
                        quaternionBuffer
                    } else {
                        v
                    }
                SensorManager.getRotationMatrixFromVector(rotationMatrix, q)
                computeHeading()
            }
        }
    }

    /** Rumbo actual desde rotationMatrix (común a ambas vías de sensor). */
    private fun computeHeading() {
        // Histéresis sobre |R[8]|: con el remapeo inactivo se activa por debajo
        // de 0.55; activo, se mantiene mientras siga por debajo de 0.75.
        val upDot = abs(rotationMatrix[8])
        // Example: with upDot 0.6, nearFlat stays false if it was false (0.6 ≥ 0.55) and stays
        // true if it was true (0.6 < 0.75), so tilts near one threshold do not flip the axes back
        // and forth.
        nearFlat = if (nearFlat) upDot < 0.75f else upDot < 0.55f
        // Remapping with AXIS_X and AXIS_Z makes getOrientation measure the azimuth along the
        // device's Z axis instead of its Y axis.
        val matrixForOrientation: FloatArray =
            if (nearFlat) {
                // Ejes remapeados a (X, Z).
                SensorManager.remapCoordinateSystem(
                    rotationMatrix,
                    SensorManager.AXIS_X,
                    SensorManager.AXIS_Z,
                    remappedMatrix,
                )
                remappedMatrix
            } else {
                rotationMatrix
            }
        // getOrientation writes the azimuth to index 0 in radians, within [-π, π]; the wrap below
        // maps it onto 0–360 degrees.
        SensorManager.getOrientation(matrixForOrientation, orientationAngles)
        val azimuthRadians = orientationAngles[0]

        // Compensación de declinación geomagnética (mag → verdadero). Se
        // recalcula a lo sumo cada ~60 s, con el último punto emitido.
        val now = System.currentTimeMillis()
        // declinationTimeMs advances only when a fix exists. Without a point, every reading
        // retries, and the previous declination (initially 0, which gives a magnetic heading)
        // stays in use.
        if (now - declinationTimeMs >= 60_000L) {
            val fix = LocationChannel.latestPayload
            // The as? casts turn a missing key or a non-Double value into null, which skips the
            // refresh.
            val lat = fix?.get("lat") as? Double
            val lng = fix?.get("lng") as? Double
            if (lat != null && lng != null) {
                val geo = GeomagneticField(lat.toFloat(), lng.toFloat(), 0f, now)
                declination = geo.declination.toDouble()
                declinationTimeMs = now
            }
        }

        // Double remainder keeps the dividend's sign, so adding 360 and taking the remainder again
        // maps negative values into range. Azimuth -170° with declination -15° gives -185 % 360 =
        // -185, then 175; 350° plus 20° gives 10.
        val trueHeading = ((Math.toDegrees(azimuthRadians.toDouble()) + declination) % 360.0 + 360.0) % 360.0
        lastHeading = trueHeading

        // trueHeading is captured now, while eventSink and lowAccuracy are read when the runnable
        // runs on the main thread.
        mainHandler.post {
            eventSink?.success(
                mapOf<String, Any?>(
                    "heading" to trueHeading,
                    "reliable" to !lowAccuracy,
                ),
            )
        }
    }

    /**
     * Filtro de paso bajo lineal (α = 0.25). La primera lectura siembra el filtro.
     */
    private fun lowPassFilter(prev: FloatArray, current: FloatArray, firstReading: Boolean) {
        // Seeding copies the first reading as is, so the filter does not start from zeros and
        // drift in over many readings.
        if (firstReading) {
            System.arraycopy(current, 0, prev, 0, 3)
            return
        }
        for (i in 0..2) {
            // Example: prev 0 and current 4 gives 1.0, and another 4 gives 1.75, so each reading
            // closes a quarter of the remaining gap.
            prev[i] += 0.25f * (current[i] - prev[i])
        }
    }

    /** Calidad actual: true si el sensor reporta precisión baja o no
     * confiable. Se actualiza en [onAccuracyChanged]; el heading se sigue
     * entregando mientras tanto. */
    private var lowAccuracy = false

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Only magnetometer and rotation vector accuracy affect the reliable flag; accelerometer
        // reports and null sensors return here.
        if (sensor?.type != Sensor.TYPE_MAGNETIC_FIELD && sensor?.type != Sensor.TYPE_ROTATION_VECTOR) {
            return
        }
        // The accuracy constants are ordered, so this counts both unreliable and low as low, while
        // medium and high count as reliable.
        val nowLow = accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW
        // An event goes out only when the flag flips, so repeated reports of the same level send
        // nothing.
        if (nowLow == lowAccuracy) return
        lowAccuracy = nowLow
        mainHandler.post { eventSink?.success(mapOf("reliable" to !nowLow)) }
    }
}
