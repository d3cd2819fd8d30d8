/*
 * Finds an iMin printer SDK at runtime through reflection and prints a bitmap through whichever
 * SDK it found, preferring PrinterHelper over IminPrintUtils. ensureInit runs the lookup once and
 * keeps the SDK object and its generation in shared singleton state. available, statusText and
 * printBitmap all go through that lookup first. printBitmap then tries lists of candidate method
 * names through callFirst, which uses findMethod to match a public method by name and argument
 * types, so printing works with whichever of those names the loaded SDK exposes.
 */
package com.taldedor.pos

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.lang.reflect.Method

/**
 * iMin yazıcı SDK'sına yansıma (reflection) ile erişir:
 *
 *  • V2: com.imin.printer.PrinterHelper
 *  • V1: com.imin.printerlib.IminPrintUtils
 *
 * Hangisi bulunursa otomatik onu kullanır.
 */
object IminPrinter {
    private const val TAG = "TaldedorIminPrinter"

    /** 1 = eski IminPrintUtils (V1), 2 = PrinterHelper (V2), 0 = yok */
    private var generation = 0
    /**
     * The SDK singleton returned by getInstance; stays null when neither SDK class was found or
     * both failed to start, and available reports exactly that.
     */
    private var instance: Any? = null
    /**
     * Set before the lookup begins, so ensureInit searches at most once per process; if nothing is
     * found, later calls see a null instance without searching again.
     */
    private var initialized = false

    /**
     * Synchronized on the object so concurrent first calls cannot run ensureInit's lookup and
     * assignments at the same time.
     */
    @Synchronized
    fun available(ctx: Context): Boolean {
        ensureInit(ctx)
        return instance != null
    }

    /**
     * Because the lookup runs only once, the text chosen here stays the same for the life of the
     * process after the first call.
     */
    fun statusText(ctx: Context): String {
        return when {
            available(ctx) && generation == 2 -> "iMin SDK V2 (PrinterHelper) hazır"
            available(ctx) && generation == 1 -> "iMin SDK V1 (IminPrintUtils) hazır"
            else -> "iMin SDK bulunamadı — pos/libs/ içine resmi .aar ekleyin"
        }
    }

    @Synchronized
    fun printBitmap(ctx: Context, bmp: Bitmap): Result<Unit> {
        ensureInit(ctx)
        // A missing SDK is reported as a failed Result instead of a thrown exception, so callers
        // handle both cases the same way.
        val inst = instance ?: return Result.failure(
            IllegalStateException("iMin yazıcı SDK'sı bulunamadı (Ayarlar'dan ağ yazıcısına geçebilirsiniz).")
        )
        return try {
            // Bulunan ilk bitmap baskı metodu kullanılır.
            val ok = callFirst(
                inst,
                listOf(
                    "printSingleBitmap" to arrayOf<Any?>(bmp),
                    "printBitmap" to arrayOf<Any?>(bmp),
                    "printBitmapWithAlign" to arrayOf<Any?>(bmp, 0),
                )
            )
            // Only the bitmap step decides success; an exception thrown by the reflective call is
            // logged inside callFirst and counts as false here rather than reaching the catch
            // below.
            if (!ok) return Result.failure(IllegalStateException("iMin SDK bitmap baskı metodu bulunamadı"))
            // Kağıt ilerletme ve kesme (varsa) — sonuçları yok sayılır
            callFirst(
                inst,
                listOf(
                    "printAndFeedPaper" to arrayOf<Any?>(80),
                    "feedPaper" to arrayOf<Any?>(80),
                    "printAndLineFeed" to arrayOf<Any?>(),
                )
            )
            // Like the paper feed above, the cut is best-effort: a false result from callFirst is
            // ignored and the job still reports success.
            callFirst(
                inst,
                listOf(
                    "partialCut" to arrayOf<Any?>(),
                    "fullCut" to arrayOf<Any?>(),
                    "cutPaper" to arrayOf<Any?>(),
                )
            )
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun ensureInit(ctx: Context) {
        if (initialized) return
        initialized = true
        // ── 1) V2 SDK: com.imin.printer.PrinterHelper (+ initPrinterService)
        try {
            // Class.forName throws ClassNotFoundException when the V2 library is absent, which
            // falls through to the V1 attempt; any other failure is logged and also falls through.
            val cls = Class.forName("com.imin.printer.PrinterHelper")
            val helper = cls.getMethod("getInstance").invoke(null)
            // A failing initPrinterService is only logged; the helper is still kept as the
            // instance and V1 is not tried.
            try {
                cls.getMethod("initPrinterService", Context::class.java).invoke(helper, ctx.applicationContext)
            } catch (e: Exception) {
                Log.w(TAG, "V2 initPrinterService uyarısı: ${e.message}")
            }
            instance = helper
            generation = 2
            Log.i(TAG, "iMin V2 SDK bulundu (PrinterHelper)")
            return
        } catch (_: ClassNotFoundException) {
            // V2 yok, V1 dene
        } catch (e: Exception) {
            Log.w(TAG, "V2 SDK başlatılamadı: ${e.message}")
        }

        // ── 2) V1 SDK: com.imin.printerlib.IminPrintUtils + initPrinter(PrintConnectType)
        try {
            // V1's getInstance takes a Context, and it receives the application context rather
            // than the caller's.
            val cls = Class.forName("com.imin.printerlib.IminPrintUtils")
            val getInstance = cls.getMethod("getInstance", Context::class.java)
            val inst = getInstance.invoke(null, ctx.applicationContext)
            // Bağlantı türünü seç (önce SPI, sonra USB)
            val connectTypeCandidates = listOf(
                "com.imin.printerlib.enums.PrintConnectType",
                "com.imin.printerlib.PrintConnectType",
                "com.imin.printerlib.IminPrintUtils\$PrintConnectType",
            )
            var inited = false
            // Tries each enum class name in turn and, inside each, SPI before USB; the first
            // initPrinter call that doesn't throw ends both loops, missing constants are skipped
            // by continue and missing classes by the ClassNotFoundException catch.
            for (cn in connectTypeCandidates) {
                try {
                    val ptype = Class.forName(cn)
                    for (name in listOf("SPI", "USB")) {
                        try {
                            val constant = ptype.enumConstants?.firstOrNull { (it as Enum<*>).name == name }
                                ?: continue
                            cls.getMethod("initPrinter", ptype).invoke(inst, constant)
                            inited = true
                            break
                        } catch (_: Exception) {
                            // sonraki tür
                        }
                    }
                    if (inited) break
                } catch (_: ClassNotFoundException) {
                    // sonraki aday
                }
            }
            // The V1 instance is stored even when no initPrinter call succeeded, so printBitmap
            // still attempts to print.
            if (!inited) Log.w(TAG, "V1 initPrinter çağrılamadı — baskı yine denenecek")
            instance = inst
            generation = 1
            Log.i(TAG, "iMin V1 SDK bulundu (IminPrintUtils)")
            return
        } catch (_: ClassNotFoundException) {
            // V1 de yok
            Log.i(TAG, "iMin SDK yok (libs/ boş) — iMin backend devre dışı")
        } catch (e: Exception) {
            Log.w(TAG, "V1 SDK başlatılamadı: ${e.message}")
        }
    }

    /**
     * Returns at the first candidate whose method exists, whether its call succeeds or throws;
     * later names are tried only when earlier ones have no matching method. Example: if
     * printSingleBitmap is absent and printBitmap exists but throws, the result is false and
     * printBitmapWithAlign is never tried.
     */
    private fun callFirst(inst: Any, candidates: List<Pair<String, Array<Any?>>>): Boolean {
        candidates.forEach { (name, args) ->
            val m = findMethod(inst.javaClass, name, args) ?: return@forEach
            return try {
                m.invoke(inst, *args)
                true
            } catch (e: Exception) {
                Log.w(TAG, "$name çağrısı başarısız: ${e.message}")
                false
            }
        }
        return false
    }

    /**
     * Searches public methods only, inherited ones included, and needs an exact parameter count; a
     * null argument never matches, because isInstance(null) is false.
     */
    private fun findMethod(cls: Class<*>, name: String, args: Array<Any?>): Method? {
        return cls.methods.firstOrNull { m ->
            if (m.name != name || m.parameterTypes.size != args.size) return@firstOrNull false
            m.parameterTypes.indices.all { i ->
                val t = m.parameterTypes[i]
                // A boxed Int has to be matched against a primitive int parameter explicitly,
                // because isInstance on a primitive class is false for every object;
                // printBitmapWithAlign(Bitmap, int) matches arrayOf(bmp, 0) only through this
                // clause.
                t.isInstance(args[i]) || (t == Int::class.javaPrimitiveType && args[i] is Int)
            }
        }
    }
}
