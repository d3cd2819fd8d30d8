/*
 * Drives SettingsActivity as a user would. It opens the screen with three taps in MainActivity's
 * top left corner and finds views by text, hint or current value in the decor tree. It then checks
 * adding network, USB and iMin printers, a test print over loopback, the USB permission request,
 * and that edited fields are saved when the screen pauses.
 */
package com.taldedor.pos

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SettingsActivityTest : AppTest() {

    /** Ana ekranın sol üst köşesine üç dokunuşla açılan ayarlar ekranı. */
    private fun openSettings() = Robolectric.buildActivity(MainActivity::class.java).setup().get().let { main ->
        repeat(3) {
            // Each tap is a DOWN/UP pair at (20, 20). After three taps, MainActivity is expected
            // to have started SettingsActivity.
            val now = SystemClock.uptimeMillis()
            main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
            main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20f, 20f, 0))
        }
        // Builds the settings screen from the exact intent that MainActivity started.
        Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    @Test
    fun addsNetworkPrinterTestPrintsAndSavesSettings() {
        val screen = openSettings()
        val settings = screen.get()
        assertEquals("POS Ayarları", settings.title)
        val root = settings.window.decorView

        root.view<Button> { it.text == "Ağ yazıcısı ekle" }.performClick()
        // An empty address is rejected with a toast and registers nothing, which is why the
        // registry later holds a single printer.
        assertEquals("Yazıcı adresi boş olamaz", ShadowToast.getTextOfLatestToast())

        LoopbackPrinter().use { printer ->
            root.view<EditText> { it.hint == "Yazıcı adı" }.setText("Kasa")
            // The surrounding spaces must be trimmed, as the stored host and port show.
            root.view<EditText> { it.hint == "IP veya IP:port" }.setText(" 127.0.0.1:${printer.port} ")
            root.view<Button> { it.text == "Ağ yazıcısı ekle" }.performClick()
            val added = PrinterRegistry.all(app).single()
            // The id is generated, so it is copied from the stored printer before comparing.
            assertEquals(PosPrinter(added.id, "Kasa", "tcp", host = "127.0.0.1", port = printer.port), added)
            // The row reads name — type label • host:port, then the role. The first printer added
            // takes the receipt role.
            root.view<TextView> { it.text == "Kasa — Ağ • 127.0.0.1:${printer.port} [Fiş]" }

            root.view<Button> { it.text == "Test baskısı" }.performClick()
            // The test print finishes in the background, so the toast is polled for.
            idleUntil { ShadowToast.getTextOfLatestToast() == "Test baskısı gönderildi: Kasa" }
            assertNotNull(printer.nextJob())
        }

        // These fields are found by their current values: the default base URL and desktop width
        // 0.
        root.view<EditText> { it.text.toString() == "https://pos-backend.example/" }.setText(" http://pos.local/kasa ")
        // 5000 is clamped to 3840 when saved.
        root.view<EditText> { it.text.toString() == "0" }.setText("5000")
        root.view<Switch> { it.text == "Müşteri ekranı" }.isChecked = false
        root.view<RadioButton> { it.text == "58 mm" }.isChecked = true
        // Values are written only when the screen pauses. The base URL is then trimmed and given a
        // trailing slash.
        screen.pause()
        assertEquals("http://pos.local/kasa/", PosConfig.baseUrl(app))
        assertEquals(3840, PosConfig.desktopWidth(app))
        assertFalse(PosConfig.customerDisplayEnabled(app))
        assertEquals(58, PosConfig.paperMm(app))
    }

    @Test
    fun addsUsbAndIminPrintersAndAsksUsbPermission() {
        val device = usbPrinterDevice(0x0fe6, 0x811e)
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        // false leaves the device without USB permission, so the test print must fail and a
        // permission request is expected.
        usb.addOrUpdateUsbDevice(device, false)
        val root = openSettings().get().window.decorView

        root.view<Button> { it.text == "USB yazıcı ekle" }.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The list shows the attached device by its product name.
        assertEquals("Termal Yazıcı (yazıcı)", dialog.listView.adapter.getItem(0))
        shadowOf(dialog).clickOnItem(0)
        root.view<Button> { it.text == "iMin dahili yazıcı ekle" }.performClick()
        assertEquals(
            listOf("usb" to "USB • VID:0fe6 PID:811e", "imin" to "iMin dahili yazıcı"),
            PrinterRegistry.all(app).map { it.type to it.subtitle() },
        )

        // Without permission the test print fails on the USB printer, and the toast says so.
        root.view<Button> { it.text == "Test baskısı" }.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Test baskısı başarısız: USB izni yok — Ayarlar'dan yazıcıyı yeniden test edin.", ShadowToast.getTextOfLatestToast())
        val permissionRequest = Intent("com.taldedor.pos.USB_PERMISSION").setPackage(app.packageName)
        // With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent already
        // exists. A non-null result proves the code created one for the USB_PERMISSION broadcast
        // with request code 0.
        assertNotNull(PendingIntent.getBroadcast(app, 0, permissionRequest, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE))
    }

    /**
     * Searches from this view for the first view of type T that matches. If none matches, it
     * throws AssertionError, so a missing view fails the test.
     */
    private inline fun <reified T : View> View.view(crossinline match: (T) -> Boolean): T =
        find(this) { it is T && match(it) } as T? ?: throw AssertionError("görünüm yok")

    /**
     * Depth-first in child order, checking v itself before its children and returning the first
     * match.
     */
    private fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }
}
