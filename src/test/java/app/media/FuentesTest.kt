/*
 * Tests the audio sources against Robolectric's MediaPlayer and a SoundPool. A byte source hands
 * the MediaPlayer a data source that reads only within its 100 bytes, and a URL source hands over
 * its string. A SoundPoolPlayer given a local file and then a file: URL ends with a new sound id.
 * A byte source given to a SoundPoolPlayer must throw IllegalStateException.
 */
package app.media

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import app.player.SoundPoolPlayer
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FuentesTest {
    private val pool = SoundPool.Builder().setAudioAttributes(AudioAttributes.Builder().build()).build()

    @Test
    fun mediaPlayerLeeLosBytes() {
        val fuente = BytesSource(ByteArray(100) { it.toByte() })
        val player = MediaPlayer()
        // The shadow MediaPlayer needs media info registered for a data source before it accepts
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fuente.byteSource), ShadowMediaPlayer.MediaInfo())
        fuente.configureMediaPlayer(player)
        assertEquals(DataSource.toDataSource(fuente.byteSource), shadowOf(player).dataSource)
        val buffer = ByteArray(20)
        assertEquals(100L, fuente.byteSource.size)
        // Asking for 20 bytes at offset 90 of 100 yields only the 10 that remain.
        assertEquals(10, fuente.byteSource.readAt(90, buffer, 0, 20))
        assertArrayEquals(ByteArray(10) { (90 + it).toByte() }, buffer.copyOf(10))
        // Reading at the end returns -1.
        assertEquals(-1, fuente.byteSource.readAt(100, buffer, 0, 20))
    }

    @Test
    fun mediaPlayerRecibeLaUrl() {
        val player = MediaPlayer()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.invalid/a.mp3"), ShadowMediaPlayer.MediaInfo())
        UrlSource("https://example.invalid/a.mp3").configureMediaPlayer(player)
        assertEquals(DataSource.toDataSource("https://example.invalid/a.mp3"), shadowOf(player).dataSource)
    }

    @Test
    fun soundPoolCargaYReemplaza() {
        val player = SoundPoolPlayer(pool)
        val local = File.createTempFile("beep", ".wav").apply { writeBytes(ByteArray(8)) }
        UrlSource(local.path, isLocal = true).configureSoundPool(player)
        val primero = player.soundId
        assertNotNull(primero)
        // Remota: se baja primero a un archivo temporal.
        UrlSource(local.toURI().toString()).configureSoundPool(player)
        assertNotNull(player.soundId)
        assertNotEquals(primero, player.soundId)
    }

    @Test(expected = IllegalStateException::class)
    fun bytesEnSoundPoolFalla() {
        BytesSource(ByteArray(1)).configureSoundPool(SoundPoolPlayer(pool))
    }
}
