package app.media

import app.player.SoundPoolPlayer

import android.media.MediaPlayer

/**
 * Wraps raw audio bytes for the MediaPlayer path by handing it one ByteMediaDataSource created at
 * construction. The SoundPool path rejects this source by throwing.
 */
internal class BytesSource(
    bytes: ByteArray,
) : PlayerSource {
    val byteSource = ByteMediaDataSource(bytes)

    override fun configureMediaPlayer(mediaPlayer: MediaPlayer) {
        mediaPlayer.setDataSource(byteSource)
    }

    override fun configureSoundPool(player: SoundPoolPlayer) {
        throw IllegalStateException("Bytes sources are not supported on LOW_LATENCY mode yet.")
    }

    /**
     * Two sources are equal only when their byteSource objects compare equal, so equals and
     * hashCode both rest on that one field.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BytesSource) return false

        if (byteSource != other.byteSource) return false

        return true
    }

    override fun hashCode(): Int {
        return byteSource.hashCode()
    }

    override fun toString(): String {
        return "BytesSource(dataSource=$byteSource)"
    }
}
