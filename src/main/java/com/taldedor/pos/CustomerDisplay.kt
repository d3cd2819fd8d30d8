/*
 * Shows a server page in a full-screen WebView on the first presentation display, and opens or
 * closes that window as displays are added or removed. start() registers the display listener on
 * the main handler, tries to show the window and begins a repeating main-thread tick. While a
 * window is open, each tick hands an active-table poll to a single background thread, and that
 * poll posts a page reload back to the main thread when the table id changes. The presentation
 * field ties these paths together: listener callbacks, the tick and the retry and renderer-loss
 * handlers all check or clear it.
 */
package com.taldedor.pos

import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * İkinci ekran (müşteri ekranı) yöneticisi.
 *
 * Cihazda bir sunum ekranı varsa sunucu sayfasını orada tam ekran bir
 * WebView'da açar, ekran takılıp çıkarılmasını dinler ve aktif masa
 * değişince sayfayı yeniden yükler.
 */
class CustomerDisplay(private val activity: MainActivity) {

    companion object {
        private const val TAG = "TaldedorCustomerDisplay"
        /**
         * Interval between active-table polls, in milliseconds.
         */
        private const val WATCH_MS = 2500L
        /**
         * Delay before reloading after a main-frame load error has put up the fallback page.
         */
        private const val RETRY_MS = 20000L
    }

    private val dm = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private var presentation: PosPresentation? = null
    /**
     * Display callbacks, ticks, reloads and retries are all posted here, so the presentation and
     * its WebView are only touched on the main thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the blocking HTTP polls in order, off the main thread.
     */
    private val watchExec = Executors.newSingleThreadExecutor()
    private var watchRunning = false

    // Aktif masa değişimi yoklaması: masa id'si değişince arka ekran yeniden yüklenir.
    private var lastMasaId = Int.MIN_VALUE  // ilk yoklama "başlangıç" değeri, değişiklik sayılmıyor

    private val watchTick = object : Runnable {
        override fun run() {
            if (!watchRunning) return
            // Polling is skipped when no window is open, but the tick is still rescheduled so
            // polling resumes once one appears.
            if (presentation != null) watchExec.execute { pollActiveTable() }
            main.postDelayed(this, WATCH_MS)
        }
    }

    private fun pollActiveTable() {
        try {
            val url = URL(PosConfig.baseUrl(activity) + "api/pos_active_table.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 8000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/json")
            // Sends the WebView's cookies for this URL, so the poll uses the same session as the
            // displayed page.
            val cookie = CookieManager.getInstance().getCookie(url.toString())
            if (cookie != null) conn.setRequestProperty("Cookie", cookie)
            val body = try { conn.inputStream.bufferedReader().use { it.readText() } }
            finally { conn.disconnect() }
            // A missing masaid counts as 0. Any network or JSON failure lands in the catch below,
            // and the next tick simply tries again.
            val masaId = JSONObject(body).optInt("masaid", 0)
            if (masaId != lastMasaId) {
                // Example: after start or reload the poll returns 5, which is only stored. A later
                // poll returning 7 posts a reload, while a poll returning 5 again does nothing.
                val ilkKez = (lastMasaId == Int.MIN_VALUE)
                lastMasaId = masaId
                if (!ilkKez) {
                    Log.i(TAG, "aktif masa değişti → $masaId, arka ekran yenileniyor")
                    main.post { presentation?.loadPage() }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "aktif masa yoklaması hatası: ${e.message}")
        }
    }

    private val listener = object : DisplayManager.DisplayListener {
        // show() returns early if a window is already open, so extra added displays are ignored.
        override fun onDisplayAdded(displayId: Int) { main.post { show() } }
        override fun onDisplayRemoved(displayId: Int) {
            main.post {
                // Closes the window only if the removed display is the one it is showing.
                if (presentation?.display?.displayId == displayId) dismiss()
            }
        }
        override fun onDisplayChanged(displayId: Int) { }
    }

    /** İkinci ekran şu an takılı mı kontrol eder, plug/unplug için dinleyici
     *  kurar ve aktif masa değişikliği için yoklamayı başlatır. */
    fun start() {
        dm.registerDisplayListener(listener, main)
        show()
        // The guard keeps repeated start() calls from scheduling more than one tick chain.
        if (!watchRunning) {
            watchRunning = true
            main.postDelayed(watchTick, WATCH_MS)
        }
    }

    /** Dinleyiciyi ve yoklamayı bırakır, ikinci ekranda açık pencere varsa
     *  onu da kapatır. */
    fun stop() {
        watchRunning = false
        main.removeCallbacks(watchTick)
        try { dm.unregisterDisplayListener(listener) } catch (_: Exception) {}
        dismiss()
    }

    /** Arka ekran sayfasını yeniden yükler. */
    fun reload() {
        // Sonraki ilk yoklama değişiklik sayılmasın diye masa id'sini sıfırla.
        lastMasaId = Int.MIN_VALUE
        presentation?.loadPage()
    }

    private fun show() {
        if (presentation != null) return
        // Only the first display in the presentation category is used.
        val d = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        if (d == null) {
            Log.i(TAG, "İkinci ekran yok — arka ekran penceresi oluşturulmadı")
            return
        }
        try {
            val p = PosPresentation(activity, d)
            p.show()
            // Set only after show() succeeds, so a failed attempt leaves the field null and a
            // later display-added event can try again.
            presentation = p
            Log.i(TAG, "Arka ekran gösterildi (display ${d.displayId})")
        } catch (e: Exception) {
            Log.e(TAG, "Arka ekran açılamadı: ${e.message}")
        }
    }

    private fun dismiss() {
        try { presentation?.dismiss() } catch (_: Exception) {}
        // Cleared even if dismiss() threw, so show() can open a new window.
        presentation = null
        Log.i(TAG, "Arka ekran kapatıldı")
    }

    /**
     * İkinci fiziksel ekranda gösterilen, tam ekran bir WebView içeren pencere.
     */
    inner class PosPresentation(ctx: Context, display: Display) :
        Presentation(ctx, display) {

        private var webView: WebView? = null
        /**
         * Allows at most one pending retry per window.
         */
        private var retryScheduled = false

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Bu pencere açıkken ekran kararmasın.
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val wv = WebView(context)
            val s = wv.settings
            s.javaScriptEnabled = true
            s.domStorageEnabled = true
            s.useWideViewPort = true
            s.loadWithOverviewMode = true
            s.textZoom = 100
            s.mediaPlaybackRequiresUserGesture = false
            s.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            wv.webViewClient = object : WebViewClient() {
                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail
                ): Boolean {
                    // true döndürülünce renderer ölümü uygulamayı çökertmez;
                    // ölen WebView ve bu pencere kapatılır.
                    CrashReporter.reportEvent(activity, "RENDERER_GONE customer display")
                    main.post {
                        try { view?.destroy() } catch (_: Throwable) {}
                        // The nearest dismiss() here is the dialog's own, not the outer class's.
                        try { dismiss() } catch (_: Throwable) {}
                        // The identity check keeps a newer window that has already replaced this
                        // one from being cleared.
                        if (presentation === this@PosPresentation) presentation = null
                    }
                    return true
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // Subresource failures are ignored; only a failed main page triggers the
                    // fallback page and a retry.
                    if (request?.isForMainFrame != true) return
                    showFallback(view)
                    scheduleRetry()
                }
            }
            webView = wv
            setContentView(wv)
            try { wv.resumeTimers(); wv.onResume() } catch (_: Exception) {}
            loadPage()
        }

        fun loadPage() {
            // Does nothing before onCreate or after onStop, because webView is null then.
            webView?.loadUrl(PosConfig.baseUrl(activity) + "pos_customer_display.php")
        }

        /** Ana sayfa yüklenemediğinde gösterilen yerel bekleme sayfası. */
        fun showFallback(view: WebView?) {
            view?.loadDataWithBaseURL(
                null,
                """<!doctype html><html><head><meta charset="utf-8"><style>
body{background:#000;color:#fff;font-family:sans-serif;display:flex;align-items:center;
justify-content:center;height:100vh;margin:0;flex-direction:column}
h1{margin-bottom:12px;font-weight:700}p{opacity:.7}</style></head>
<body><h1>Estori<span style="color:#2563EB">X</span></h1><p>Bağlantı bekleniyor…</p></body></html>""",
                "text/html", "utf-8", null
            )
        }

        fun scheduleRetry() {
            if (retryScheduled) return
            retryScheduled = true
            main.postDelayed({
                retryScheduled = false
                // Skips the reload if this window was closed or replaced during the delay.
                if (presentation === this) loadPage()
            }, RETRY_MS)
        }

        override fun onStop() {
            // After destruction the field is nulled, so later loadPage calls, such as a pending
            // retry, become no-ops.
            webView?.destroy()
            webView = null
            super.onStop()
        }
    }
}
