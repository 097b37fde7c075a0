/*
 * Keeps a local SQLite queue of GPS points with a sent flag. insertPoint appends points,
 * getUnsentPoints reads them oldest first in batches of at most MAX_BATCH_SIZE, and markSent
 * removes them once their ids are passed to it. countUnsent reports the whole backlog. The schema
 * is at version 2, and onUpgrade adds that version's two columns to older databases.
 */
package app.location

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper para la cola de puntos GPS.
 */
internal class PointDatabase(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE puntos (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              lat REAL NOT NULL,
              lng REAL NOT NULL,
              precision_m REAL,
              ts TEXT NOT NULL,
              bateria_pct INTEGER,
              heading REAL,
              speed_mps REAL,
              enviado INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        // The composite index matches the reads below, which filter on enviado and order by id.
        db.execSQL("CREATE INDEX idx_puntos_enviado ON puntos(enviado, id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only databases below version 2 lack heading and speed_mps. New installs get those
        // columns from onCreate, so this branch does not run for them.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE puntos ADD COLUMN heading REAL")
            db.execSQL("ALTER TABLE puntos ADD COLUMN speed_mps REAL")
        }
    }

    fun insertPoint(
        lat: Double,
        lng: Double,
        precisionM: Double?,
        ts: String,
        batteryPct: Int?,
        heading: Double?,
        speedMps: Double?,
    ): Long {
        val values =
            ContentValues().apply {
                put("lat", lat)
                put("lng", lng)
                put("precision_m", precisionM)
                put("ts", ts)
                put("bateria_pct", batteryPct)
                put("heading", heading)
                put("speed_mps", speedMps)
                put("enviado", 0)
            }
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails, because insert reports
        // errors through its return value instead of throwing.
        return writableDatabase.insert("puntos", null, values)
    }

    /**
     * Marca `enviado=1` en una transacción y después borra los puntos enviados.
     */
    fun markSent(ids: List<Long>) {
        // An empty list returns before any database access or transaction is opened.
        if (ids.isEmpty()) return
        val db = writableDatabase
        // All flag updates commit together. If any update throws, endTransaction runs without
        // setTransactionSuccessful and rolls all of them back.
        db.beginTransaction()
        try {
            for (id in ids) {
                val values = ContentValues().apply { put("enviado", 1) }
                db.update("puntos", values, "id = ?", arrayOf(id.toString()))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Runs after the transaction has committed and deletes every row flagged 1, including any
        // left by earlier calls. For ids [5, 6], both rows are flagged and then removed.
        writableDatabase.delete("puntos", "enviado = 1", null)
    }

    fun countUnsent(): Int {
        // The count covers every unsent row, not just the first batch, so it can exceed
        // MAX_BATCH_SIZE.
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM puntos WHERE enviado = 0",
            null,
        ).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    fun getUnsentPoints(): ArrayList<PuntoCola> {
        val result = ArrayList<PuntoCola>()
        // Ids autoincrement, so ordering by id returns the oldest points first. With 300 unsent
        // rows, this returns the first 120; the rest come back on later calls after markSent
        // clears these.
        readableDatabase.query(
            "puntos",
            arrayOf("id", "lat", "lng", "precision_m", "ts", "bateria_pct", "heading", "speed_mps"),
            "enviado = 0",
            null,
            null,
            null,
            "id ASC",
            MAX_BATCH_SIZE.toString(),
        ).use { c ->
            val idIdx = c.getColumnIndexOrThrow("id")
            val latIdx = c.getColumnIndexOrThrow("lat")
            val lngIdx = c.getColumnIndexOrThrow("lng")
            val precIdx = c.getColumnIndexOrThrow("precision_m")
            val tsIdx = c.getColumnIndexOrThrow("ts")
            val bateriaIdx = c.getColumnIndexOrThrow("bateria_pct")
            val headingIdx = c.getColumnIndexOrThrow("heading")
            val speedIdx = c.getColumnIndexOrThrow("speed_mps")
            // Nullable columns are checked with isNull first, so a NULL is not read as a numeric
            // zero and confused with a real value.
            while (c.moveToNext()) {
                result.add(
                    PuntoCola(
                        id = c.getLong(idIdx),
                        lat = c.getDouble(latIdx),
                        lng = c.getDouble(lngIdx),
                        precisionM = if (c.isNull(precIdx)) null else c.getDouble(precIdx),
                        ts = c.getString(tsIdx),
                        bateriaPct = if (c.isNull(bateriaIdx)) null else c.getInt(bateriaIdx),
                        heading = if (c.isNull(headingIdx)) null else c.getDouble(headingIdx),
                        speedMps = if (c.isNull(speedIdx)) null else c.getDouble(speedIdx),
                    ),
                )
            }
        }
        return result
    }

    companion object {
        private const val DATABASE_NAME = "ubicacion_nativa.db"
        private const val DATABASE_VERSION = 2
        // Máximo de puntos devueltos por cada lectura de la cola.
        const val MAX_BATCH_SIZE = 120
    }
}
