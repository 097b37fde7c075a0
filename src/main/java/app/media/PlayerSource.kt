package app.media

import app.player.SoundPoolPlayer

import android.media.MediaPlayer

/** Fuente de audio que sabe configurarse en un MediaPlayer o en un SoundPoolPlayer. */
internal interface PlayerSource {
    fun configureMediaPlayer(mediaPlayer: MediaPlayer)

    fun configureSoundPool(player: SoundPoolPlayer)
}
