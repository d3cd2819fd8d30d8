package com.taldedor.pos

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.imin.printer.PrinterHelper
import com.taldedor.pos.stubs.ShadowUsbPrinterConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PrinterDriversTest : AppTest() {

    private val bmp = Bitmap.createBitmap(16, 20, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        setPixel(0, 0, Color.BLACK)
    }

    @Test
    fun usbPrinterGetsEscPosOnceAllowed() {
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val device = usbPrinterDevice(0x0fe6, 0x811e)
        val printer = PosPrinter("usb", "USB", "usb", vid = 0x0fe6, pid = 0x811e)
        assertEquals("USB yazıcı takılı değil (VID:0fe6 PID:811e)", PrinterRegistry.print(app, printer, bmp).exceptionOrNull()?.message)
        usb.addOrUpdateUsbDevice(device, false)
        assertEquals(
            "USB izni yok — Ayarlar'dan yazıcıyı yeniden test edin.",
            PrinterRegistry.print(app, printer, bmp).exceptionOrNull()?.message,
        )

        usb.addOrUpdateUsbDevice(device, true)
        ShadowUsbPrinterConnection.received.reset()
        assertTrue(PrinterRegistry.print(app, printer, bmp).isSuccess)
        assertArrayEquals(EscPos.bitmapToEscPos(bmp), ShadowUsbPrinterConnection.received.toByteArray())
    }

    @Test
    fun iminPrinterPrintsThroughTheSdkAndUnknownTypeFails() {
        val sdk = PrinterHelper.getInstance()
        val printed = sdk.bitmaps.size
        val cuts = sdk.cuts
        assertTrue(PrinterRegistry.print(app, PosPrinter("imin", "iMin", "imin"), bmp).isSuccess)
        assertEquals(bmp, sdk.bitmaps[printed])
        assertEquals(80, sdk.feeds.last())
        assertEquals(cuts + 1, sdk.cuts)

        assertEquals(
            "Bilinmeyen yazıcı tipi: bt",
            PrinterRegistry.print(app, PosPrinter("bt", "BT", "bt"), bmp).exceptionOrNull()?.message,
        )
    }
}

/** Tek bir yazıcı arayüzü ve bulk OUT ucu olan USB cihazı. */
fun usbPrinterDevice(vid: Int, pid: Int): UsbDevice {
    val intf = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
    intf.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
    val config = UsbConfiguration(1, "cfg", 0, 50)
    config.setInterfaces(arrayOf(intf))
    return UsbDevice.Builder(
        "/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "Taldedor", "Termal Yazıcı", "1.0",
        arrayOf(config), "SN1", false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "SN1"
    })
}
