package app.location

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Envío por lotes de la cola de puntos. Los SenderTask corren en un hilo propio (el envío es I/O de red);
 * a lo sumo hay un lote en curso, y tras un 401 no se envía más.
 */
class UbicacionSender internal constructor(
    internal val database: PointDatabase,
    internal val credentialsProvider: () -> Credenciales?,
    private val alEnviar: (Long) -> Unit,
    private val alNoAutorizado: () -> Unit,
) {
    val handler = Handler(HandlerThread("UbicacionSender").apply { start() }.looper)
    val unauthorized = AtomicBoolean(false)
    val running = AtomicBoolean(false)
    val lastSuccessMs = AtomicLong(0L)

    // Espera antes de reintentar un envío fallido; SenderTask la duplica hasta 300 s.
    @Volatile
    var backoffMillis = 30000L

    fun onSuccess(ms: Long) = alEnviar(ms)

    fun onUnauthorized() = alNoAutorizado()

    fun send() {
        if (unauthorized.get() || !running.compareAndSet(false, true)) return
        handler.post(SenderTask(this, 0))
    }
}
