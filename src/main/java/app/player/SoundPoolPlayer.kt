package app.player

import app.media.UrlSource

import android.media.SoundPool
import java.io.File
import java.net.URL

/**
 * Reproduce sonidos cortos en un SoundPool. Tiene a lo sumo un sonido cargado: setUrlSource lo carga
 * (una fuente local desde su ruta; una remota, bajada antes a un archivo temporal) y release lo descarga.
 */
internal class SoundPoolPlayer(private val soundPool: SoundPool) {
    /** Id del sonido cargado en el pool, o null si no hay ninguno. */
    var soundId: Int? = null
        private set

    fun setUrlSource(urlSource: UrlSource) {
        val path =
            if (urlSource.isLocal) {
                urlSource.url
            } else {
                val tmp = File.createTempFile("sound", null)
                tmp.deleteOnExit()
                URL(urlSource.url).openStream().use { input -> tmp.writeBytes(input.readBytes()) }
                tmp.absolutePath
            }
        soundId = soundPool.load(path, 1)
    }

    fun release() {
        soundId?.let { soundPool.unload(it) }
        soundId = null
    }
}
