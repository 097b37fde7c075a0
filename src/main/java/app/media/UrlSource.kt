package app.media

import app.player.SoundPoolPlayer

import android.media.MediaPlayer

/**
 * Describes audio by a URL or path string, with isLocal kept alongside it. MediaPlayer gets the
 * string directly, while the SoundPool path hands the whole source to the player after releasing
 * what it held.
 */
internal class UrlSource(
    val url: String,
    val isLocal: Boolean = false,
) : PlayerSource {
    override fun configureMediaPlayer(mediaPlayer: MediaPlayer) {
        mediaPlayer.setDataSource(url)
    }

    override fun configureSoundPool(player: SoundPoolPlayer) {
        // Release the currently loaded sound first,
        // then load this URL into the sound pool.
        player.release()
        player.setUrlSource(this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UrlSource) return false

        if (url != other.url) return false
        if (isLocal != other.isLocal) return false

        return true
    }

    /**
     * Combines the same two fields that equals compares, using the 31 multiplier, so equal sources
     * always get equal hash codes.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + isLocal.hashCode()
        return result
    }

    override fun toString(): String {
        return "UrlSource(url=$url, isLocal=$isLocal)"
    }
}
