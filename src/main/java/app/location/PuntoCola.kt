package app.location

/** Un punto leído de la cola SQLite. [id] es el que se marca como enviado. */
data class PuntoCola(
    val id: Long,
    val lat: Double,
    val lng: Double,
    val precisionM: Double?,
    val ts: String,
    val bateriaPct: Int?,
    val heading: Double?,
    val speedMps: Double?,
)
