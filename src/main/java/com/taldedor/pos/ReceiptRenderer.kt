package com.taldedor.pos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

/**
 * HTML → Bitmap. Fiş bir WebView ile çizilip bitmap'e dönüştürülür.
 *
 * Mimari: TEK bir print-worker WebView paylaşılır (her render'da yenisi oluşturulmaz).
 */
class ReceiptRenderer(private val ctx: Context) {

    companion object {
        private const val TAG = "TaldedorReceiptRender"

        /** Fişin CSS piksel genişliği. */
        private const val CSS_WIDTH = 302

        /** Çizim yüksekliği üst sınırı (px). */
        private const val MAX_HEIGHT_PX = 14000

        /** onPageFinished sonrası ölçümden önceki bekleme. */
        private const val SETTLE_MS = 350L

        /** İçerik yükleme zaman aşımı. */
        private const val LOAD_TIMEOUT_MS = 20_000L
    }

    private val main = Handler(Looper.getMainLooper())

    /** Paylaşılan tek worker WebView. */
    @Volatile
    private var worker: WebView? = null

    /** [url]'yi yükleyip [targetDots] genişliğinde bitmap üretir; ana iş parçacığından çağrılamaz. */
    fun renderUrl(url: String, targetDots: Int): Bitmap? =
        render(targetDots) { wv -> wv.loadUrl(url) }

    /** Saf HTML string'i render et (test fişi vb.) + scriptleri at. */
    fun renderHtml(html: String, targetDots: Int): Bitmap? {
        // Script blocks are removed before loading, even though the worker has JavaScript enabled.
        val safe = stripScripts(html)
        return render(targetDots) { wv ->
            wv.loadDataWithBaseURL(PosConfig.baseUrl(ctx), safe, "text/html", "utf-8", null)
        }
    }

    /** Dış bağımlılıksız hızlı yazıcı test fişi (web gerektirmez). */
    fun renderTestPage(targetDots: Int): Bitmap? {
        // A width of 384 dots is labelled 58mm, and any other width is labelled 80mm.
        val html = """
            <html><head><meta charset="utf-8"><style>
            body{font-family:monospace;width:80mm;margin:0;padding:8px;font-size:13px}
            h2{text-align:center;margin:4px 0}hr{border:none;border-top:1px dashed #000}
            </style></head><body>
            <h2>TALDEDOR POS</h2><hr>
            <p>Yazıcı test baskısı<br>Cihaz: Android POS<br>Genişlik: ${if (targetDots == 384) "58" else "80"}mm</p>
            <hr><p style="text-align:center">✓ Bu fişi görüyorsanız kurulum tamam</p>
            </body></html>
        """.trimIndent()
        return renderHtml(html, targetDots)
    }

    // ── Çekirdek: tek worker + timeout + crash-guard ──────────────────────

    /**
     * Tek worker üzerinde render. Zaman aşımında worker yenilenir ve null döner.
     */
    private fun render(targetDots: Int, loader: (WebView) -> Unit): Bitmap? {
        // The waits below are released by tasks posted to the main looper, so calling this from
        // that thread would block until the timeout.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "render ana iş parçacığında çağrılamaz"
        }
        val loadDone = CountDownLatch(1)
        val resultRef = AtomicReference<Bitmap?>(null)

        // The WebView is created and driven only on the main thread.
        main.post {
            try {
                val wv = ensureWorker(targetDots)
                // The client is replaced on every render, so callbacks release this call's latch
                // and not one from an earlier call.
                wv.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) = loadDone.countDown()
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false
                    // Returning true keeps the app alive. Because the worker is set to null, the
                    // draw step finds nothing and the call returns null.
                    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                        Log.e(TAG, "⚠️ print-worker renderer öldü — worker bırakılıyor")
                        // Renderer süreci sonlandı; worker bırakılır, bekleyen yükleme serbest kalır.
                        try { view?.destroy() } catch (_: Throwable) {}
                        worker = null
                        loadDone.countDown()
                        return true
                    }
                }
                loader(wv)
            } catch (e: Exception) {
                Log.e(TAG, "yükleme istisnası: ${e.message}")
                // A load failure releases the wait at once instead of holding it for the full 20
                // s.
                loadDone.countDown()
            }
        }

        // İçerik yüklenmesini bekle (timeout).
        if (!loadDone.await(LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Log.e(TAG, "⛔ içerik yükleme zaman aşımı — worker yenilenecek")
            // Destruction runs later on the main thread, and the next render builds a fresh
            // worker.
            destroyWorker()
            return null
        }

        // Ölçüm ve çizim, bekleme süresinden sonra ana iş parçacığında yapılır.
        val drawDone = CountDownLatch(1)
        // The 350 ms delay after onPageFinished gives layout and images time to settle before
        // measuring.
        main.postDelayed({
            try {
                // The worker is gone after a renderer crash, so there is no bitmap.
                val wv = worker ?: run { drawDone.countDown(); return@postDelayed }
                wv.measure(
                    View.MeasureSpec.makeMeasureSpec(targetDots, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                )
                // The height is clamped to 64..14000 px. A 20000 px page is cut off at 14000.
                val h = wv.measuredHeight.coerceIn(64, MAX_HEIGHT_PX)
                wv.layout(0, 0, targetDots, h)

                // RGB_565: ARGB_8888'in yarısı kadar bellek.
                val bmp = Bitmap.createBitmap(targetDots, h, Bitmap.Config.RGB_565)
                val canvas = Canvas(bmp)
                // The fill makes areas the page leaves undrawn come out as white paper.
                canvas.drawColor(Color.WHITE)
                wv.draw(canvas)
                resultRef.set(bmp)
                Log.i(TAG, "📐 render ${targetDots}x${h}px")
            } catch (e: Exception) {
                Log.e(TAG, "çizim istisnası: ${e.message}")
            } finally {
                drawDone.countDown()
            }
        }, SETTLE_MS)

        // The draw step gets half the load timeout, which is 10 s.
        if (!drawDone.await(LOAD_TIMEOUT_MS / 2, TimeUnit.MILLISECONDS)) {
            Log.e(TAG, "⛔ çizim zaman aşımı — worker yenilenecek")
            destroyWorker()
            return null
        }
        return resultRef.get()
    }

    /** Tek worker'u döndür (yoksa oluştur), scale'ini hedef genişliğe ayarla. */
    private fun ensureWorker(targetDots: Int): WebView {
        // A reused worker gets its scale reset, because targetDots can change between calls.
        worker?.let { applyScale(it, targetDots); return it }
        val wv = WebView(ctx).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.loadWithOverviewMode = false
            settings.useWideViewPort = false
            settings.textZoom = 100
            // Ağdan resim yüklemeye izin ver.
            settings.blockNetworkImage = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // A software layer makes draw() into a bitmap Canvas render the page content.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            applyScale(this, targetDots)
        }
        worker = wv
        Log.i(TAG, "🪟 print-worker WebView oluşturuldu")
        return wv
    }

    /**
     * CSS_WIDTH genişliğindeki içerik, yüzde ölçekle hedef nokta sayısına yuvarlanır.
     */
    private fun applyScale(wv: WebView, targetDots: Int) {
        // This keeps the page 302 CSS px wide at any dot width. For example, 384 dots gives
        // 384*100/302 = 127.15, rounded to 127%. 576 dots gives 191%.
        val scale = (targetDots * 100f / CSS_WIDTH).roundToInt()
        wv.setInitialScale(scale)
    }

    private fun destroyWorker() {
        main.post {
            try { worker?.destroy() } catch (_: Exception) {}
            worker = null
        }
    }

    /** Fiş HTML'inden script bloklarını çıkarır. */
    private fun stripScripts(html: String): String =
        html.replace(Regex("<script\\b[^<]*(?:(?!</script>)<[^<]*)*</script>", RegexOption.IGNORE_CASE), "")
}
