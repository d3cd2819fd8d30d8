/*
 * Pins the rules of PosConfig and PrinterRegistry through their public calls alone. Covered are
 * base URL trimming, the trailing slash and the default URL, migration and clamping of the desktop
 * width, paper width as a dot count, and host:port parsing. It also covers which printer fills the
 * receipt and kitchen roles as printers are added and removed.
 */
package com.taldedor.pos

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SettingsRulesTest : AppTest() {

    @Test
    fun posConfigRules() {
        assertEquals("https://pos-backend.example/", PosConfig.baseUrl(app))
        // Spaces are trimmed and a slash appended. startUrl is the base URL plus logintr.php.
        PosConfig.setBaseUrl(app, "  http://pos.local/kasa  ")
        assertEquals("http://pos.local/kasa/", PosConfig.baseUrl(app))
        assertEquals("http://pos.local/kasa/logintr.php", PosConfig.startUrl(app))
        // A blank value falls back to the default URL.
        PosConfig.setBaseUrl(app, "   ")
        assertEquals("https://pos-backend.example/", PosConfig.baseUrl(app))

        // Eski sürümün kaydettiği 1280 bir kez otomatiğe (0) çevrilir, sonra korunur.
        app.getSharedPreferences("taldedor_pos_config", Context.MODE_PRIVATE).edit().putInt("desktop_width", 1280).commit()
        assertEquals(0, PosConfig.desktopWidth(app))
        // After the migration, an explicitly set 1280 is kept.
        PosConfig.setDesktopWidth(app, 1280)
        assertEquals(1280, PosConfig.desktopWidth(app))
        // Widths are clamped into 0..3840: 5000 gives 3840 and -20 gives 0.
        PosConfig.setDesktopWidth(app, 5000)
        assertEquals(3840, PosConfig.desktopWidth(app))
        PosConfig.setDesktopWidth(app, -20)
        assertEquals(0, PosConfig.desktopWidth(app))

        // The default paper gives 576 dots and 58 mm gives 384.
        assertEquals(576, PosConfig.paperDots(app))
        PosConfig.setPaperMm(app, 58)
        assertEquals(384, PosConfig.paperDots(app))

        // A port is taken only when it follows a colon and is a valid number up to 65535.
        // Otherwise the whole trimmed text becomes the host with port 9100, as with 70000, "x" or
        // an empty port.
        assertEquals("yazici.local" to 9101, PosConfig.parseHostPort(" yazici.local:9101 "))
        assertEquals("yazici.local" to 9100, PosConfig.parseHostPort("yazici.local"))
        assertEquals("yazici.local:70000" to 9100, PosConfig.parseHostPort("yazici.local:70000"))
        assertEquals("yazici.local:x" to 9100, PosConfig.parseHostPort("yazici.local:x"))
        assertEquals("yazici.local:" to 9100, PosConfig.parseHostPort("yazici.local:"))
    }

    @Test
    fun printerRegistryRolesAndFallbacks() {
        // An empty registry has no printer for either role.
        assertNull(PrinterRegistry.forRole(app, kitchen = false))
        val fis = PosPrinter("fis", "Kasa", "tcp", host = "kasa.local")
        val mutfak = PosPrinter("mutfak", "Mutfak", "usb", vid = 1, pid = 2)
        PrinterRegistry.add(app, fis)
        PrinterRegistry.add(app, mutfak)
        assertEquals(listOf(fis, mutfak), PrinterRegistry.all(app))
        // The first printer added becomes the receipt printer. With no kitchen id set, the kitchen
        // role falls back to it.
        assertEquals("fis", PrinterRegistry.receiptId(app))
        assertEquals(fis, PrinterRegistry.forRole(app, kitchen = true))

        PrinterRegistry.setKitchenId(app, "mutfak")
        assertEquals(mutfak, PrinterRegistry.forRole(app, kitchen = true))
        PrinterRegistry.remove(app, "mutfak")
        // Removing the kitchen printer clears its id, and the kitchen role falls back to the
        // receipt printer.
        assertEquals("", PrinterRegistry.kitchenId(app))
        assertEquals(fis, PrinterRegistry.forRole(app, kitchen = true))

        PrinterRegistry.add(app, mutfak)
        PrinterRegistry.remove(app, "fis")
        // Removing the receipt printer clears its id, and the receipt role falls back to the
        // remaining printer.
        assertEquals("", PrinterRegistry.receiptId(app))
        assertEquals(mutfak, PrinterRegistry.forRole(app, kitchen = false))
    }
}
