/*
 * Finds USB devices that can take print data and sends a bitmap to one of them as ESC/POS bytes.
 * Callers list candidates, show their names and check permission, then call printBitmap with the
 * chosen vendor and product IDs. printBitmap looks the device up again on each call and opens a
 * fresh connection. It claims one interface, writes to its bulk OUT endpoint, and always releases
 * the interface and closes the connection.
 */
package com.taldedor.pos

import android.content.Context
import android.graphics.Bitmap
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import kotlin.math.min

object UsbPrinter {
    private const val TAG = "TaldedorUsbPrinter"

    /**
     * Printer-class devices come first, then other devices that have a bulk OUT endpoint; devices
     * matching neither are dropped. A printer-class device is listed even without a bulk OUT
     * endpoint.
     */
    fun listCandidates(ctx: Context): List<UsbDevice> {
        val mgr = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        return mgr.deviceList.values.toList()
            .let { all -> all.filter { hasPrinterInterface(it) } + all.filter { !hasPrinterInterface(it) && findBulkOut(it) != null } }
    }

    fun displayName(d: UsbDevice): String {
        // With no usable product name the IDs show as four-digit hex, e.g. vendorId 0x0416 and
        // productId 0x5011 give "USB Cihaz 0416:5011".
        val nm = d.productName?.takeIf { it.isNotBlank() } ?: "USB Cihaz %04x:%04x".format(d.vendorId, d.productId)
        return if (hasPrinterInterface(d)) "$nm (yazıcı)" else nm
    }

    fun hasPermission(ctx: Context, d: UsbDevice): Boolean {
        val mgr = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
        return mgr.hasPermission(d)
    }

    fun findDevice(ctx: Context, vid: Int, pid: Int): UsbDevice? {
        val mgr = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return null
        return mgr.deviceList.values.firstOrNull { it.vendorId == vid && it.productId == pid }
    }

    /**
     * Every failure comes back as Result.failure instead of being thrown, so callers only need to
     * check the Result.
     */
    fun printBitmap(ctx: Context, vid: Int, pid: Int, bmp: Bitmap): Result<Unit> {
        val mgr = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return Result.failure(IllegalStateException("USB servisi yok"))
        val dev = findDevice(ctx, vid, pid) ?: return Result.failure(IllegalStateException("USB yazıcı takılı değil (VID:%04x PID:%04x)".format(vid, pid)))
        if (!mgr.hasPermission(dev)) return Result.failure(IllegalStateException("USB izni yok — Ayarlar'dan yazıcıyı yeniden test edin."))
        val (intf, out) = pickInterface(dev) ?: return Result.failure(IllegalStateException("Cihazda yazdırılabilir USB arayüzü bulunamadı"))
        val conn = mgr.openDevice(dev) ?: return Result.failure(IllegalStateException("USB bağlantısı açılamadı"))
        return try {
            if (!conn.claimInterface(intf, true)) return Result.failure(IllegalStateException("USB arayüzü devralınamadı"))
            val bytes = EscPos.bitmapToEscPos(bmp)
            // En fazla 16KB'lık parçalar halinde gönder; kısa yazımlar döngüyle tamamlanır
            var off = 0
            while (off < bytes.size) {
                // Each call sends the slice starting at off with an 8-second timeout. For 40000
                // bytes with full writes the chunks are 16384, 16384 and 7232.
                val sent = conn.bulkTransfer(out, bytes, off, min(16384, bytes.size - off), 8000)
                if (sent < 0) return Result.failure(IllegalStateException("USB aktarımı başarısız (offset $off)"))
                off += sent
            }
            Log.i(TAG, "✅ ${bytes.size}B USB yazıcıya gönderildi (%04x:%04x)".format(vid, pid))
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // The finally block also runs on the early returns inside try. Each cleanup step has
            // its own catch, so a failed release still lets close run.
            try { conn.releaseInterface(intf) } catch (_: Exception) {}
            try { conn.close() } catch (_: Exception) {}
        }
    }

    /**
     * Checks only the interface class, not whether the interface has a bulk OUT endpoint.
     */
    private fun hasPrinterInterface(d: UsbDevice) =
        (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }

    /**
     * The first printer-class interface with a bulk OUT endpoint wins. Otherwise the first
     * interface with any bulk OUT endpoint is used, and null means no interface has one.
     */
    private fun pickInterface(d: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        var fallback: Pair<UsbInterface, UsbEndpoint>? = null
        for (i in 0 until d.interfaceCount) {
            val intf = d.getInterface(i)
            val ep = bulkOutOf(intf) ?: continue
            if (intf.interfaceClass == UsbConstants.USB_CLASS_PRINTER) return intf to ep
            if (fallback == null) fallback = intf to ep
        }
        return fallback
    }

    private fun findBulkOut(d: UsbDevice): UsbEndpoint? {
        for (i in 0 until d.interfaceCount) bulkOutOf(d.getInterface(i))?.let { return it }
        return null
    }

    /**
     * Returns the first endpoint that is both bulk and host-to-device.
     */
    private fun bulkOutOf(intf: UsbInterface): UsbEndpoint? {
        for (k in 0 until intf.endpointCount) {
            val e = intf.getEndpoint(k)
            if (e.type == UsbConstants.USB_ENDPOINT_XFER_BULK && e.direction == UsbConstants.USB_DIR_OUT) return e
        }
        return null
    }
}
