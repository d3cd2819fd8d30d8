/*
 * Hosts the web POS page in a full-screen WebView and exposes TaldedorBridge to its scripts.
 * Settings are read from PosConfig: the start URL is loaded on creation, and the page is reloaded
 * whenever the stored base URL has changed by the time the activity resumes. The optional
 * CustomerDisplay is created, reloaded or stopped in step with the same settings. Three quick taps
 * in the top-left corner open SettingsActivity, and the page can ask for an update check against
 * the server's version endpoint.
 */
package com.taldedor.pos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Ana ekran: web POS'u tam ekran bir WebView'da açar, sayfaya TaldedorBridge'i
 * bağlar ve ayar açıksa müşteri ekranını yönetir.
 */
class MainActivity : Activity() {

    companion object {
        private const val TAG = "TaldedorMain"
        /** Ayarları açan sol üst köşe alanı (dp). */
        private const val CORNER_DP = 80
        /** Üç dokunuşun sığması gereken süre. */
        private const val TAP_WINDOW_MS = 2000L
    }

    private lateinit var webView: WebView
    private var customerDisplay: CustomerDisplay? = null
    /**
     * Base URL the WebView was last loaded from, compared in onResume to detect a changed setting.
     */
    private var loadedBaseUrl = ""
    /**
     * Uptime of the first tap in the current corner-tap series; together with taps it is reset
     * once the window expires.
     */
    private var firstTapAt = 0L
    private var taps = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Registered before loadUrl, because WebView only exposes an added interface to pages
        // loaded after the call.
        webView.addJavascriptInterface(TaldedorBridge(this), "TaldedorBridge")
        setContentView(webView)
        loadedBaseUrl = PosConfig.baseUrl(this)
        webView.loadUrl(PosConfig.startUrl(this))
    }

    /** Ayarlardan dönüşte: adres değiştiyse sayfa yeniden açılır, müşteri ekranı ayara uyar. */
    override fun onResume() {
        super.onResume()
        val base = PosConfig.baseUrl(this)
        // Only a changed address forces a reload, so returning from settings without edits keeps
        // the current page state.
        if (base != loadedBaseUrl) {
            loadedBaseUrl = base
            webView.loadUrl(PosConfig.startUrl(this))
            customerDisplay?.reload()
        }
        val enabled = PosConfig.customerDisplayEnabled(this)
        // Creates the display only on an off-to-on change and stops it only on an on-to-off
        // change, so repeated resumes never start a second instance.
        if (enabled && customerDisplay == null) {
            customerDisplay = CustomerDisplay(this).also { it.start() }
        } else if (!enabled && customerDisplay != null) {
            customerDisplay?.stop()
            customerDisplay = null
        }
    }

    override fun onDestroy() {
        // The display is stopped before the WebView is destroyed and the reference cleared so
        // nothing later touches it.
        customerDisplay?.stop()
        customerDisplay = null
        webView.destroy()
        super.onDestroy()
    }

    /** Sol üst köşeye 2 saniye içinde 3 dokunuş POS Ayarları ekranını açar. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Converts dp to pixels, e.g. 80 dp at density 2.0 gives a 160 px square.
        val corner = CORNER_DP * resources.displayMetrics.density
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.x < corner && ev.y < corner) {
            val now = SystemClock.uptimeMillis()
            // A new series starts when none is running or more than 2000 ms have passed since its
            // first tap; a fourth tap after 2.5 s therefore counts as tap one.
            if (taps == 0 || now - firstTapAt > TAP_WINDOW_MS) {
                firstTapAt = now
                taps = 0
            }
            if (++taps == 3) {
                taps = 0
                startActivity(Intent(this, SettingsActivity::class.java))
            }
        }
        // The event is always passed on, so corner taps still reach the page.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Sayfanın istediği güncelleme kontrolü: sunucudaki sürüm yüklü olandan yeniyse
     * indirme adresi açılır, değilse uygulamanın güncel olduğu söylenir.
     */
    fun checkUpdatesFromPage() {
        // Network access must stay off the main thread on Android; results come back through
        // runOnUiThread.
        Thread {
            try {
                // The path is appended with no separator, so any slash has to come from the stored
                // base URL.
                val conn = URL(PosConfig.baseUrl(this) + "api/pos_app_version.php").openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 8000
                val json = try {
                    JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                } finally {
                    conn.disconnect()
                }
                val latest = json.optString("version")
                // A null versionName becomes "", which parses as [0], so any server version with a
                // non-zero part counts as newer.
                val current = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
                runOnUiThread {
                    if (isNewer(latest, current)) {
                        Log.i(TAG, "yeni sürüm $latest (yüklü $current)")
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("url"))))
                    } else {
                        Toast.makeText(this, "Uygulama güncel ($current)", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Connection, HTTP and JSON failures all end here and are shown to the user with
                // the exception message.
                Log.w(TAG, "güncelleme kontrolü hatası: ${e.message}")
                runOnUiThread {
                    Toast.makeText(this, "Güncelleme kontrol edilemedi: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /** Sürümleri sayı sayı karşılaştırır: "1.10.0" > "1.9.3". */
    private fun isNewer(latest: String, current: String): Boolean {
        // Non-numeric parts become 0. For "1.10.0" against "1.9.3", [1,10,0] and [1,9,3] first
        // differ at index 1 (10 − 9 = 1), so the result is true.
        val a = latest.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.trim().toIntOrNull() ?: 0 }
        // Missing trailing parts count as 0, so "1.2" and "1.2.0" compare equal and the loop falls
        // through to false.
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
