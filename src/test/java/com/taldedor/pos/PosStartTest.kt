/*
 * Runs the app as a real session. It asserts the launcher intent, the login page URL and the
 * JavaScript bridge, waits for the print server, then keeps the main looper turning for as long as
 * pos.runSeconds asks.
 */
package com.taldedor.pos

import com.taldedor.pos.stubs.PosBackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Uygulamanın başlangıcı (Robolectric ev sahibi): arka uç yerine geçen sunucuyu açar,
 * ana adresi ona yöneltir, PosApp ve başlatıcı MainActivity'yi manifest'ten kurar.
 * -Dpos.runSeconds=N ile uygulama N saniye açık kalır (127.0.0.1:8080 dışarıdan kullanılabilir);
 * -Dpos.printer=host:port önce o ağ yazıcısını kaydeder.
 */
class PosStartTest : AppTest() {

    @Test
    fun start() {
        // These credentials let nativeLogin succeed from the served login page during a manual
        // run.
        val backend = PosBackendStub("kasa@taldedor.test", "1234", 1, "1.0.0", "").start()
        try {
            PosConfig.setBaseUrl(app, backend.baseUrl)
            // A missing or invalid port in the property falls back to 9100, as parseHostPort does.
            System.getProperty("pos.printer")?.let {
                val (host, port) = PosConfig.parseHostPort(it)
                PrinterRegistry.add(app, PosPrinter(PrinterRegistry.newId(), "Ağ yazıcısı", "tcp", host = host, port = port))
            }
            assertEquals("POS Ayarları", app.getString(R.string.settings_title))
            // The manifest's launcher entry must resolve to MainActivity. The activity is then
            // built from that same intent.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            assertEquals(MainActivity::class.java.name, launch.component!!.className)

            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            val web = shadowOf(activity.posWebView())
            assertEquals(backend.baseUrl + "logintr.php", web.lastLoadedUrl)
            assertTrue(web.getJavascriptInterface("TaldedorBridge") is TaldedorBridge)
            // The print server starts asynchronously. awaitPrintServer polls /health for up to 10
            // seconds.
            awaitPrintServer()
            println("Taldedor POS açık: ${backend.baseUrl}logintr.php, baskı sunucusu http://127.0.0.1:8080")

            // Without the property, or with a value that is not a number, the end time is now, so
            // the loop is skipped. With pos.runSeconds=60 it runs for 60 seconds.
            val end = System.currentTimeMillis() + 1000 * (System.getProperty("pos.runSeconds")?.toLongOrNull() ?: 0)
            while (System.currentTimeMillis() < end) {
                // Each turn advances the main looper by 100 ms and then sleeps 50 ms of real time,
                // so posted UI work keeps running while outside clients use the servers.
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                Thread.sleep(50)
            }
        } finally {
            backend.stop()
        }
    }
}
