// STAND-IN: a USB thermal printer on the other end of the cable. Robolectric's
// ShadowUsbDeviceConnection pipes bulk transfers through a 1 KB buffer that no caller
// can reach and drops it when the interface is released; this shadow keeps every byte
// that bulkTransfer sends, as the printer would receive it.
package com.taldedor.pos.stubs

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowUsbPrinterConnection : ShadowUsbDeviceConnection() {

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        received.write(buffer, offset, length)
        return length
    }

    companion object {
        /** Yazıcıya ulaşan tüm baytlar. */
        val received = ByteArrayOutputStream()
    }
}
