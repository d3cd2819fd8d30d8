package com.taldedor.pos

import android.graphics.Bitmap
import java.net.InetSocketAddress
import java.net.Socket

/** Ağ (TCP) yazıcı sürücüsü — ham ESC/POS gönderir. */
object TcpPrinter {
    /**
     * Bitmap'i ESC/POS raster olarak TCP yazıcıya gönder; hata Result.failure olarak döner.
     */
    fun printBitmap(host: String, port: Int, bmp: Bitmap): Result<Unit> = try {
        // The bitmap is encoded before connecting, so an encoding error never opens a socket.
        val data = EscPos.bitmapToEscPos(bmp)
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), 4000) // 4 s bağlantı zaman aşımı
            s.soTimeout = 10000
            s.getOutputStream().use { os ->
                os.write(data)
                os.flush()
            }
        }
        Result.success(Unit)
    } catch (e: Exception) {
        // Any connect, timeout or write error is returned as a failure, and the socket is closed
        // by use.
        Result.failure(e)
    }
}
