/*
 * Foreground service that records the rider's location: fused updates arrive through
 * EngineLocationCallback(this, 0) and are queued in PointDatabase and sent to Flutter, while a
 * DelayedTask on the main handler re-records a stale point and has the sender upload the queue. The
 * CAMBIAR_MODO and DETENER actions from UbicacionPlugin re-mode and stop it.
 */
package net.telehost.entregas.repartidor.ubicacion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.location.Credenciales
import app.location.DelayedTask
import app.location.EngineLocationCallback
import app.location.LocationChannel
import app.location.PointDatabase
import app.location.UbicacionSender
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class UbicacionService : Service() {

    /**
     * Set by onLocation; null until the first fix arrives.
     */
    var lastLocation: Location? = null
    /**
     * Wall-clock ms of the last recorded point, 0 before any. Tests set it back by 46 s to make
     * the periodic task record again.
     */
    var lastPointMs = 0L
    /**
     * Assigned in onCreate. Touching it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var cola: PointDatabase
    lateinit var sender: UbicacionSender
    /**
     * Fused updates are delivered on the main looper and the periodic task is posted here too, so
     * onLocation and the task never run at the same time.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * One instance for the service's whole life. removeLocationUpdates only cancels the request
     * registered with this same object.
     */
    internal val callback = EngineLocationCallback(this, 0)
    /**
     * The task currently posted, kept so a new start or detener can remove it; null after detener.
     */
    private var tarea: DelayedTask? = null

    override fun onCreate() {
        super.onCreate()
        cola = PointDatabase(this)
        // The lambdas below capture these prefs, so url_base and token are read each time the
        // sender asks for credentials, not once here.
        val prefs = LocationChannel.getPrefs(this)
        sender = UbicacionSender(
            cola,
            {
                val url = prefs.getString("url_base", null)
                val token = prefs.getString("token", null)
                // Null when either value is missing.
                if (url == null || token == null) null else Credenciales(url, token)
            },
            { ms -> prefs.edit().putLong("ultimo_envio_ts", ms).apply() },
            {
                // "no_autorizado" is the code Flutter receives on the events channel.
                LocationChannel.sendError("no_autorizado", "El servidor rechazó el token (HTTP 401)")
                // Posted because the sender calls this from its own HandlerThread. This way
                // detener runs on the main thread, like the location callbacks and the task.
                handler.post { detener() }
            },
        )
    }

    /**
     * A null intent, as when the system restarts a sticky service, skips both actions and restarts
     * tracking in the stored mode.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = LocationChannel.getPrefs(this)
        when (intent?.action) {
            ACCION_DETENER -> {
                detener()
                // Not sticky, so the system does not recreate the stopped service.
                return START_NOT_STICKY
            }
            // A missing extra stores "enLinea". The switch then falls through to the common path,
            // which re-posts the notification and re-requests updates at the new interval.
            // entregas_hoy is only read, so the count is kept.
            ACCION_CAMBIAR_MODO ->
                prefs.edit().putString("modo", intent.getStringExtra("modo") ?: "enLinea").apply()
        }
        val modo = prefs.getString("modo", null) ?: "enLinea"
        val canal = NotificationChannel(CANAL, "Ubicación", NotificationManager.IMPORTANCE_LOW)
        // Creating a channel that already exists does not duplicate it, so running this on every
        // start command is harmless.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(canal)
        // Runs on every start command, so a mode change replaces the notification text (id 1001).
        startForeground(NOTIFICACION_ID, notificacion(modo, prefs.getInt("entregas_hoy", 0)),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        solicitarUbicaciones(modo)
        return START_STICKY
    }

    /**
     * Only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // quitSafely handles messages already due on the sender thread, drops later delayed ones,
        // then ends the thread.
        sender.handler.looper.quitSafely()
        super.onDestroy()
    }

    // En línea basta un punto cada 30 s; en cualquier otro modo (en reparto), uno cada 10 s con GPS.
    private fun solicitarUbicaciones(modo: String) {
        // For example, "enLinea" gives 30000 ms at balanced power, and "enReparto" or any other
        // string gives 10000 ms with high accuracy.
        val intervaloMs = if (modo == "enLinea") 30000L else 10000L
        val prioridad = if (modo == "enLinea") Priority.PRIORITY_BALANCED_POWER_ACCURACY else Priority.PRIORITY_HIGH_ACCURACY
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(
            LocationRequest.Builder(prioridad, intervaloMs).build(), callback, Looper.getMainLooper())
        // Removes the previous task before posting a new one. Otherwise, after a mode change both
        // would stay queued. The new one is posted without delay.
        tarea?.let { handler.removeCallbacks(it) }
        tarea = DelayedTask(this, intervaloMs).also { handler.post(it) }
    }

    /**
     * The title shows the raw mode string, for example "Repartidor: enLinea"; the text reads, for
     * example, "Entregas hoy: 3".
     */
    private fun notificacion(modo: String, entregasHoy: Int): Notification =
        Notification.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Repartidor: $modo")
            .setContentText("Entregas hoy: $entregasHoy")
            .setOngoing(true)
            .build()

    /**
     * First stops new fixes and the task so no more points are queued, then marks corriendo false
     * in prefs, then removes the notification and stops.
     */
    private fun detener() {
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(callback)
        tarea?.let { handler.removeCallbacks(it) }
        tarea = null
        LocationChannel.getPrefs(this).edit().putBoolean("corriendo", false).apply()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Null when there is no BatteryManager or the reading falls outside 0..100.
     */
    fun batteryPct(): Int? =
        getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }

    /**
     * The timestamp is the device clock at receipt, not the Location's own time. The optional
     * fields become null when the fix lacks them. This method queues and emits the point but does
     * not call the sender.
     */
    fun onLocation(location: Location) {
        lastLocation = location
        val ahora = System.currentTimeMillis()
        // For example, 0 ms gives "1970-01-01T00:00:00.000Z". A new SimpleDateFormat is built on
        // each call, so no formatter instance is shared.
        val ts = formatTs(ahora)
        val bat = batteryPct()
        val prec = if (location.hasAccuracy()) location.accuracy else null
        val rumbo = if (location.hasBearing()) location.bearing else null
        val velocidad = if (location.hasSpeed()) location.speed else null
        cola.insertPoint(location.latitude, location.longitude, prec?.toDouble(), ts, bat,
            rumbo?.toDouble(), velocidad?.toDouble())
        LocationChannel.sendPoint(location.latitude, location.longitude, prec, ts, bat, rumbo, velocidad)
        // Updated only after the insert and the emit, so the stale check sees this point as the
        // latest.
        lastPointMs = ahora
    }

    companion object {
        /**
         * The test checks that the intent sent by the plug-in's detener carries this exact action.
         */
        const val ACCION_DETENER = "net.telehost.repartidor.ubicacion.DETENER"
        const val ACCION_CAMBIAR_MODO = "net.telehost.repartidor.ubicacion.CAMBIAR_MODO"
        private const val CANAL = "ubicacion"
        private const val NOTIFICACION_ID = 1001

        /** Marca de tiempo ISO 8601 en UTC, como la espera el back end. */
        fun formatTs(ms: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(ms))
    }
}
