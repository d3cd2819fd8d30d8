package com.taldedor.pos

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Arrays

/**
 * Raw ESC/POS üretici: bir [Bitmap]'ı termal yazıcıya gönderilecek
 * 1-bit raster byte'larına çevirir.
 */
object EscPos {

    /** Koyu piksel eşiği — 0-255 parlaklık, 160 altı → siyah */
    private const val LUMA_THRESHOLD = 160

    /** Raster parçası başına en fazla satır sayısı */
    private const val CHUNK_LINES = 256

    /**
     * Bir [Bitmap]'ı raw ESC/POS byte'ları olarak paketler: satırlar
     * [CHUNK_LINES]'lık parçalar halinde 1-bit raster olarak yazılır,
     * ardından [feedLines] > 0 ise ESC d n ile kağıt ilerletilir ve
     * [cut] true ise kesim bloğu eklenir.
     *
     * Giriş bitmap'inin genişliği yazıcı kağıt genişliğine göre ayarlı olmalı —
     * bu fonksiyon yalnızca 1-bit'e indirip byte'lara sarar.
     */
    @Throws(IOException::class)
    fun bitmapToEscPos(bmp: Bitmap, feedLines: Int = 4, cut: Boolean = true): ByteArray {
        val widthPx = bmp.width
        val heightPx = bmp.height

        val bytesPerLine = (widthPx + 7) / 8
        // Tüm pikselleri tek seferde oku — getPixel ile tek tek okumak yavaş.
        val pixels = IntArray(widthPx * heightPx)
        bmp.getPixels(pixels, 0, widthPx, 0, 0, widthPx, heightPx)

        val out = ByteArrayOutputStream(bytesPerLine * heightPx + 64)

        out.write(byteArrayOf(0x1B, 0x40))

        // Satır parçaları halinde raster
        var y = 0
        while (y < heightPx) {
            val chunkH = minOf(CHUNK_LINES, heightPx - y)
            out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, bytesPerLine.toByte(), (bytesPerLine shr 8).toByte(), chunkH.toByte(), (chunkH shr 8).toByte()))
            // 1-bit packed raster rows — MSB = leftmost pixel
            val row = ByteArray(bytesPerLine)
            for (ry in 0 until chunkH) {
                Arrays.fill(row, 0)
                val rowBase = (y + ry) * widthPx
                for (x in 0 until widthPx) {
                    val c = pixels[rowBase + x]
                    // Standard luminance (ITU-R BT.601):
                    val r = (c shr 16) and 0xFF
                    val g = (c shr 8) and 0xFF
                    val b = c and 0xFF
                    val luma = (r * 299 + g * 587 + b * 114) / 1000
                    if (luma < LUMA_THRESHOLD) {
                        row[x shr 3] = (row[x shr 3].toInt() or (0x80 shr (x and 7))).toByte()
                    }
                }
                out.write(row)
            }
            y += chunkH
        }

        // ESC d n = n satır kağıdı ileri al.
        if (feedLines > 0) {
            out.write(byteArrayOf(0x1B, 0x64, feedLines.toByte()))
        }

        if (cut) {
            out.write(byteArrayOf(0x1D, 0x56, 0x01))
        }

        return out.toByteArray()
    }
}
