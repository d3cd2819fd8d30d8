package com.taldedor.pos

import android.content.Context
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * Basit çökme raporlayıcı: yakalanmamış exception'ı süreç kapanmadan önce
 * sunucuya (api/pos_crash_report.php) düz metin olarak POST eder.
 */
object CrashReporter {

    private const val TAG = "TaldedorCrash"
    @Volatile private var installed = false

    /**
     * Bir kez kurulur. Uncaught exception'ı yakalar, raporlar, sonra önceki
     * handler'a devreder (process düzgün ölsün).
     */
    fun install(ctx: Context) {
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Stack trace'i metne çevir: thread adı, en fazla 3 seviyelik
                // sebep zinciri, seviye başına ilk 8 frame.
                var t: Throwable? = throwable
                val sb = StringBuilder()
                sb.append("UNCAUGHT thread=").append(thread.name).append(' ')
                sb.append(t?.javaClass?.name).append(": ").append(t?.message ?: "")
                var level = 0
                while (t != null && level < 3) {
                    val arr = t.stackTrace
                    for (i in arr.indices) {
                        if (i >= 8) break
                        val el = arr[i]
                        sb.append(" | ").append(el.className).append('.')
                            .append(el.methodName).append(':').append(el.lineNumber)
                    }
                    t = t.cause
                    if (t != null) {
                        sb.append(" || CAUSE ").append(t.javaClass.name).append(": ").append(t.message ?: "")
                    }
                    level++
                }
                val report = sb.toString()
                // Ağ çağrısı ayrı thread'de — ölmeden önce kısa bir bekleme için join.
                val sender = Thread { postReport(ctx, report) }
                sender.start()
                sender.join(3000)
            } catch (_: Throwable) {
                // Raporlayıcının kendisi çökmesin.
            } finally {
                previous?.uncaughtException(thread, throwable)
            }
        }
        Log.i(TAG, "CrashReporter kuruldu")
    }

    /**
     * Çökme olmayan, takip edilmek istenen olayları arka planda raporlar.
     */
    fun reportEvent(ctx: Context, event: String) {
        val sender = Thread { postReport(ctx, "EVENT $event") }
        sender.start()
    }

    private fun postReport(ctx: Context, message: String) {
        var versionName: String? = "?"
        try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            versionName = pi.versionName
        } catch (_: Exception) {}
        try {
            val header = "app=TaldedorPOS/$versionName device=${Build.MODEL} sdk=${Build.VERSION.SDK_INT}"
            val body = "$header :: $message".take(30000)
            val url = URL(PosConfig.baseUrl(ctx) + "api/pos_crash_report.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            conn.inputStream.use { it.readBytes() }
            conn.disconnect()
        } catch (e: Exception) {
            Log.w(TAG, "rapor gönderilemedi: ${e.message}")
        }
    }
}
