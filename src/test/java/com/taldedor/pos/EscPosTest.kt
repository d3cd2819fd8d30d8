/*
 * Checks the exact ESC/POS byte stream that EscPos.bitmapToEscPos builds from a 10×300 bitmap. The
 * stream is a printer reset, then raster images in bands of at most 256 rows with each row packed
 * one bit per pixel, then feed and cut commands that the caller can switch off.
 */
package com.taldedor.pos

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class EscPosTest : AppTest() {

    @Test
    fun packsRowsIntoRasterChunksWithFeedAndCut() {
        val bmp = Bitmap.createBitmap(10, 300, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        bmp.setPixel(0, 0, Color.BLACK)
        bmp.setPixel(1, 0, Color.rgb(192, 192, 192)) // açık gri: beyaz sayılır
        // Mid grey is dark enough to print, so it sets the last pixel bit of row 0.
        bmp.setPixel(9, 0, Color.rgb(100, 100, 100))
        bmp.setPixel(3, 299, Color.BLACK)

        val out = EscPos.bitmapToEscPos(bmp)
        // Worked size: the reset is 2 bytes. The first band has an 8-byte header plus 256 rows × 2
        // bytes, because 10 pixels round up to 2 bytes. The second band has 8 + 44 × 2. Feed and
        // cut add 3 + 3. The 300 rows split as 256 + 44.
        assertEquals(2 + 8 + 256 * 2 + 8 + 44 * 2 + 3 + 3, out.size)
        // The raster header gives the width in bytes (2, 0) and the height as low and high bytes,
        // so 256 rows is 0, 1.
        assertArrayEquals(bytes(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 2, 0, 0, 1), out.copyOf(10))
        // In row 0, black pixel 0 gives 0x80 in the first byte. Pixel 9 is the second bit of the
        // second byte, 0x40. Light grey pixel 1 stays 0.
        assertArrayEquals(bytes(0x80, 0x40), out.copyOfRange(10, 12))
        val second = 10 + 512
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0x00, 2, 0, 44, 0), out.copyOfRange(second, second + 8))
        // Row 299 is row 43 of the second band, at 8 + 43 × 2 = 86 bytes into it. Its black pixel
        // 3 gives 0x10.
        assertArrayEquals(bytes(0x10, 0x00), out.copyOfRange(second + 8 + 86, second + 8 + 88))
        assertArrayEquals(bytes(0x1B, 0x64, 4, 0x1D, 0x56, 0x01), out.copyOfRange(out.size - 6, out.size))

        val bare = EscPos.bitmapToEscPos(bmp, feedLines = 0, cut = false)
        // With feedLines 0 and cut false, both 3-byte trailing commands are left out.
        assertEquals(out.size - 6, bare.size)
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
}
