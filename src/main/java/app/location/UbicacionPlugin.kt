/*
 * Bridges Flutter to the location foreground service: a method channel takes start, stop,
 * mode-change and status calls, and an event channel hands its sink to the shared LocationChannel
 * object. Starting saves the mode, base URL, token, delivery count and a running flag to
 * LocationChannel preferences before the service is launched. Stop and mode changes reach the
 * service only as Intent actions, and status reads back preferences, the permission and the
 * unsent-point count. The engine must attach first, because calls made without a context are
 * answered with an error.
 */
package app.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import net.telehost.entregas.repartidor.ubicacion.UbicacionService

/**
 * Channel de Flutter <-> foreground service de ubicación.
 *
 * - MethodChannel:
 *     iniciar(modo, urlBase, token, entregasHoy), detener, cambiarModo, estado
 * - EventChannel de eventos:
 *     al suscribirse reemite el último evento conocido.
 */
class UbicacionPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    /**
     * Application context taken on attach and cleared on detach; onMethodCall rejects every call
     * while it is null.
     */
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "net.telehost.repartidor/ubicacion")
        methodChannel?.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, "net.telehost.repartidor/ubicacion/eventos")
        eventChannel?.setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Stored on the shared LocationChannel object, so a second subscription overwrites the
        // first sink.
        LocationChannel.eventSink = events
        // Reemite el último evento conocido.
        LocationChannel.latestPayload?.let { payload ->
            LocationChannel.mainHandler.post { events?.success(payload) }
        }
    }

    override fun onCancel(arguments: Any?) {
        LocationChannel.eventSink = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        eventChannel?.setStreamHandler(null)
        eventChannel = null
        // Also clears the shared sink, as onCancel does, so it keeps no reference to this engine's
        // listener.
        LocationChannel.eventSink = null
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error("no_context", "Plugin sin contexto", null)
            return
        }
        when (call.method) {
            "iniciar" -> {
                // Mode defaults to enLinea and the delivery count to 0 when Flutter omits them;
                // urlBase and token have no default and are checked next.
                val modo = call.argument<String>("modo") ?: "enLinea"
                val urlBase = call.argument<String>("urlBase")
                val token = call.argument<String>("token")
                val entregasHoy = call.argument<Int>("entregasHoy") ?: 0
                if (urlBase.isNullOrBlank() || token.isNullOrBlank()) {
                    result.error("args", "urlBase y token son obligatorios", null)
                    return
                }
                // Only fine location permission is checked, and the service is not started without
                // it.
                if (!tienePermisoUbicacion(ctx)) {
                    result.error("permiso", "Sin permiso de ubicación", null)
                    return
                }
                // Persiste la configuración que usa el servicio.
                LocationChannel.getPrefs(ctx).edit()
                    .putString("modo", modo)
                    .putString("url_base", urlBase)
                    .putString("token", token)
                    .putInt("entregas_hoy", entregasHoy)
                    .putBoolean("corriendo", true)
                    .apply()
                // Launched with no action, after the preferences are written; stop and mode change
                // send an action string instead.
                ContextCompat.startForegroundService(
                    ctx,
                    Intent(ctx, UbicacionService::class.java)
                )
                result.success(true)
            }
            "detener" -> {
                // Stop is sent as the DETENER action with a plain startService rather than a
                // foreground start.
                ctx.startService(
                    Intent(ctx, UbicacionService::class.java)
                        .setAction("net.telehost.repartidor.ubicacion.DETENER")
                )
                result.success(true)
            }
            "cambiarModo" -> {
                val modo = call.argument<String>("modo") ?: "enLinea"
                val entregasHoy = call.argument<Int>("entregasHoy")
                // The delivery count is written only when given, so omitting it keeps the stored
                // value; the mode goes to the service as an Intent extra and is not saved here.
                if (entregasHoy != null) {
                    LocationChannel.getPrefs(ctx).edit()
                        .putInt("entregas_hoy", entregasHoy)
                        .apply()
                }
                ContextCompat.startForegroundService(
                    ctx,
                    Intent(ctx, UbicacionService::class.java)
                        .setAction("net.telehost.repartidor.ubicacion.CAMBIAR_MODO")
                        .putExtra("modo", modo)
                )
                result.success(true)
            }
            "estado" -> {
                val prefs = LocationChannel.getPrefs(ctx)
                // A new PointDatabase is opened on each status call to count the queued points.
                val db = PointDatabase(ctx)
                // Missing keys fall back to false for corriendo and 0 for ultimoEnvioTs, for
                // example before iniciar has ever run.
                result.success(mapOf(
                    "corriendo" to prefs.getBoolean("corriendo", false),
                    "permiso" to tienePermisoUbicacion(ctx),
                    "puntosEnCola" to db.countUnsent(),
                    "ultimoEnvioTs" to prefs.getLong("ultimo_envio_ts", 0L),
                ))
            }
            else -> result.notImplemented()
        }
    }

    private fun tienePermisoUbicacion(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
