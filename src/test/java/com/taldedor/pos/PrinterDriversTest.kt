/*
 * Checks how PrinterRegistry.print dispatches by printer type. A USB printer fails with a VID/PID
 * message until the device is attached, then receives exactly the bytes EscPos produces. An "imin"
 * printer goes through PrinterHelper's bitmap, feed and cut calls. An unknown type fails. The
 * results are read from ShadowUsbPrinterConnection.received and from PrinterHelper's recorded
 * bitmaps, feeds and cuts.
 */
package com.taldedor.pos

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbManager
import com.imin.printer.PrinterHelper
import com.taldedor.pos.stubs.ShadowUsbPrinterConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PrinterDriversTest : AppTest() {

    /**
     * A width of 16 pixels packs into exactly two bytes per raster row.
     */
    private val bmp = Bitmap.createBitmap(16, 20, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        setPixel(0, 0, Color.BLACK)
    }

    @Test
    fun usbPrinterGetsEscPosWhenAttached() {
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val device = usbPrinterDevice(0x0fe6, 0x811e)
        val printer = PosPrinter("usb", "USB", "usb", vid = 0x0fe6, pid = 0x811e)
        // The message shows VID and PID as 4-digit lower-case hex.
        assertEquals("USB yazıcı takılı değil (VID:0fe6 PID:811e)", PrinterRegistry.print(app, printer, bmp).exceptionOrNull()?.message)
        // The second argument grants USB permission for the device, so printing can proceed.
        usb.addOrUpdateUsbDevice(device, true)
        // received is shared across tests, so it is cleared before the print whose bytes are
        // compared.
        ShadowUsbPrinterConnection.received.reset()
        assertTrue(PrinterRegistry.print(app, printer, bmp).isSuccess)
        assertArrayEquals(EscPos.bitmapToEscPos(bmp), ShadowUsbPrinterConnection.received.toByteArray())
    }

    @Test
    fun iminPrinterPrintsThroughTheSdkAndUnknownTypeFails() {
        val sdk = PrinterHelper.getInstance()
        // PrinterHelper.getInstance may already hold calls from earlier tests, so counts are taken
        // first and results are compared by offset.
        val printed = sdk.bitmaps.size
        val cuts = sdk.cuts
        assertTrue(PrinterRegistry.print(app, PosPrinter("imin", "iMin", "imin"), bmp).isSuccess)
        assertEquals(bmp, sdk.bitmaps[printed])
        // The iMin path feeds 80 before cutting once.
        assertEquals(80, sdk.feeds.last())
        assertEquals(cuts + 1, sdk.cuts)

        assertEquals(
            "Bilinmeyen yazıcı tipi: bt",
            PrinterRegistry.print(app, PosPrinter("bt", "BT", "bt"), bmp).exceptionOrNull()?.message,
        )
    }
}
