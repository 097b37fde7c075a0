/*
 * Runs one step of the location upload on the sender's handler, chosen by an integer action: 0
 * uploads the queued batch, 1 and unknown codes call send(), 2 schedules a send 500 ms later
 * unless the sender is marked unauthorized, and 3 calls onUnauthorized(). A batch upload chains
 * further tasks itself: after a success with points still queued it posts action 2, on HTTP 401 it
 * sets the unauthorized flag and posts action 3, and on any other failure it posts a retry after
 * the current backoff.
 */
package app.location

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class SenderTask(private val sender: UbicacionSender, private val action: Int) : Runnable {
    override fun run() {
        // with(sender) makes handler, unauthorized and onUnauthorized resolve to the sender's
        // members.
        with(sender) {
            when (action) {
                0 -> sendBatch(sender)
                1 -> sender.send()
                2 -> {
                    if (!unauthorized.get()) {
                        handler.postDelayed(SenderTask(sender, 1), 500)
                    }
                }
                3 -> onUnauthorized()
                else -> sender.send()
            }
        }
    }

    // Envía en lote los puntos pendientes; ante errores reintenta con backoff exponencial.
    private fun sendBatch(sender: UbicacionSender) {
        try {
            val db = sender.database
            // Missing credentials or an empty queue return early, yet the outer finally still
            // clears the running flag.
            val creds = sender.credentialsProvider() ?: return
            val batch = db.getUnsentPoints()
            if (batch.isEmpty()) return

            val json = JSONObject().apply {
                put("token", creds.token)
                put("puntos", JSONArray().apply {
                    for (p in batch) {
                        put(JSONObject().apply {
                            put("lat", p.lat)
                            put("lng", p.lng)
                            if (p.precisionM != null) put("precision_m", p.precisionM)
                            put("ts", p.ts)
                            if (p.bateriaPct != null) put("bateria_pct", p.bateriaPct)
                            if (p.heading != null) put("heading", p.heading)
                            if (p.speedMps != null) put("speed_mps", p.speedMps)
                        })
                    }
                })
            }

            // Trailing slashes are trimmed from the base URL so the path is joined with a single
            // slash.
            val url = URL(creds.urlBase.trimEnd('/') + "/api/v1/delivery-man/ubicacion-lote")
            val http = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 20000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }

            try {
                OutputStreamWriter(http.outputStream).use { it.write(json.toString()) }
                // The body is read and discarded on both success and error; errorStream can be
                // null, hence the safe calls.
                val code = http.responseCode
                (if (code in 200..299) http.inputStream else http.errorStream)
                    ?.let { BufferedReader(InputStreamReader(it)) }?.use { it.readText() }

                when (code) {
                    in 200..299 -> {
                        // Only the ids in this batch are marked sent, and the backoff returns to
                        // 30 s.
                        db.markSent(batch.map { it.id })
                        sender.lastSuccessMs.set(System.currentTimeMillis())
                        sender.backoffMillis = 30000L
                        sender.onSuccess(sender.lastSuccessMs.get())
                        // Points still unsent after marking trigger another pass 500 ms later
                        // through action 2.
                        if (db.countUnsent() > 0) sender.handler.post(SenderTask(sender, 2))
                    }
                    401 -> {
                        sender.unauthorized.set(true)
                        sender.handler.post(SenderTask(sender, 3))
                    }
                    else -> {
                        Log.w("UbicacionSender", "ubicacion-lote HTTP $code")
                        val delay = sender.backoffMillis
                        // The delay doubles up to 300 s: 30 s, 60 s, 120 s, 240 s, then 300 s on
                        // every later failure.
                        sender.backoffMillis = min(delay * 2, 300000L)
                        sender.handler.postDelayed(SenderTask(sender, 4), delay)
                    }
                }
            } finally {
                http.disconnect()
            }
        } catch (e: Exception) {
            Log.w("UbicacionSender", "ubicacion-lote red: ${e.message}")
            // Network and other exceptions use the same backoff as a non-2xx response.
            val delay = sender.backoffMillis
            sender.backoffMillis = min(delay * 2, 300000L)
            sender.handler.postDelayed(SenderTask(sender, 4), delay)
        } finally {
            sender.running.set(false)
        }
    }

}
