/*
 * Serves an in-memory byte array to MediaPlayer as a random-access source. Every method is
 * synchronized on the instance, so reads from player threads see a consistent array.
 */
package app.media

import android.media.MediaDataSource

class ByteMediaDataSource(
    private val bytes: ByteArray,
) : MediaDataSource() {
    @Synchronized
    override fun close() {
        // nothing to close
    }

    @Synchronized
    override fun getSize(): Long {
        return bytes.size.toLong()
    }

    @Synchronized
    override fun readAt(
        position: Long,
        buffer: ByteArray,
        offset: Int,
        size: Int,
    ): Int {
        // A position at or past the end returns -1, which tells the player there is no more data.
        if (position >= bytes.size) {
            return -1
        }

        // Clamps the read to the bytes left. With 100 bytes, position 90 and size 20, readAmount
        // is 20 - (110 - 100) = 10.
        val readAmount =
            size.toLong().let { len ->
                if ((position + len) > bytes.size) {
                    len - (position + len - bytes.size)
                } else {
                    len
                }
            }

        System.arraycopy(bytes, position.toInt(), buffer, offset, readAmount.toInt())
        return readAmount.toInt()
    }
}
