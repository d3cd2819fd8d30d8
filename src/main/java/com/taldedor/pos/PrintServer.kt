/*
 * Runs a small HTTP server on the loopback interface, port 8080, that takes print requests, turns
 * each request's HTML or URL into a bitmap and sends it to the printer registered for the kitchen
 * or main role. One accept thread hands each socket to a cached pool, where the request is parsed
 * by hand and routed by method and path. Print work goes through a single-thread queue, so jobs
 * run one at a time while the connection thread blocks for the JSON result. printNow uses the same
 * queue without HTTP. start must run before any request is served, and stop clears the flag and
 * closes the socket so the accept loop ends.
 */
package com.taldedor.pos

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.BufferedOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * http://127.0.0.1:8080 üzerindeki basım isteklerini yakalar,
 * içeriği bitmap'e çevirip role göre seçilen yazıcıya basar.
 */
class PrintServer(private val ctx: Context) {

    companion object {
        private const val TAG = "TaldedorPrintServer"
        private const val PORT = 8080
        /**
         * Body limit of 4,194,304 bytes: if a request's Content-Length exceeds it, parseRequest
         * returns null and the connection closes with no reply.
         */
        private const val MAX_BODY = 4 * 1024 * 1024
    }

    /**
     * Assigned on the accept thread once binding succeeds; stop closes it so a blocked accept call
     * throws and the loop exits.
     */
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private val running = AtomicBoolean(false)
    /**
     * Creates a thread per concurrent connection as needed, so a slow print does not stop other
     * clients from being accepted.
     */
    private val connPool: ExecutorService = Executors.newCachedThreadPool()
    /**
     * One worker thread, so rendering and printing are serialized: a second request waits in this
     * queue until the first job returns.
     */
    private val printQueue: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Built on first use, which happens on the print queue thread inside handlePrintJob.
     */
    private val renderer: ReceiptRenderer by lazy { ReceiptRenderer(ctx) }

    fun start() {
        // Repeated start calls do nothing while running; a failed bind resets the flag below, so
        // start can be tried again.
        if (!running.compareAndSet(false, true)) return
        val t = Thread({
            try {
                val ss = ServerSocket(PORT, 16, InetAddress.getByName("127.0.0.1"))
                serverSocket = ss
                Log.i(TAG, "Dinleniyor: http://127.0.0.1:$PORT")
                while (running.get()) {
                    val sock = try {
                        ss.accept()
                    } catch (e: Exception) {
                        // accept throws once stop closes the socket, and breaking here ends the
                        // thread.
                        break
                    }
                    connPool.execute { handleConnection(sock) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "$PORT portuna bağlanılamadı: ${e.message}")
                running.set(false)
            }
        }, "taldedor-print-server")
        // A daemon thread does not keep the process alive on its own.
        t.isDaemon = true
        t.start()
        acceptThread = t
    }

    @Suppress("unused")
    fun stop() {
        running.set(false)
        try {
            serverSocket?.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Basım isteğini HTTP katmanından bağımsız, doğrudan yazdırma kuyruğunda işler.
     */
    fun printNow(url: String, body: String, isKitchen: Boolean): JSONObject {
        // Random hex id for logs, below 0x0FFFFFFF; for example 0.5 × 268435455 truncates to
        // 134217727, which is "7ffffff".
        val id = Integer.toHexString((Math.random() * 0x0FFFFFFF).toInt())
        return try {
            // Waits at most 90 seconds; on timeout get throws, the job stays queued and runs
            // later, and the caller receives the failure JSON.
            printQueue.submit(Callable { handlePrintJob(id, url, body, isKitchen) })
                .get(90, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.e(TAG, "printNow hata: ${e.message}")
            JSONObject().put("success", false).put("error", e.message ?: "Yazdırma tamamlanamadı.")
        }
    }

    // ---------------------------------------------------------------- HTTP

    private data class HttpRequest(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val body: String,
    )

    private fun handleConnection(sock: Socket) {
        try {
            // A 30-second read timeout stops a stalled client from holding a pool thread; the
            // timeout arrives as an exception caught below.
            sock.soTimeout = 30_000
            val ins = sock.getInputStream()
            // A null result (EOF, oversized header or body, or a bad request line) closes the
            // socket without a response.
            val req = parseRequest(ins) ?: return
            val out = BufferedOutputStream(sock.getOutputStream())

            // CORS preflight reply; the private-network header lets browser pages from other
            // origins reach loopback, and Max-Age caches this answer for 86400 seconds.
            if (req.method == "OPTIONS") {
                out.write(
                    (
                        "HTTP/1.1 204 No Content\r\n" +
                            "Access-Control-Allow-Origin: *\r\n" +
                            "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                            "Access-Control-Allow-Headers: Content-Type, Access-Control-Request-Private-Network\r\n" +
                            "Access-Control-Allow-Private-Network: true\r\n" +
                            "Access-Control-Max-Age: 86400\r\n" +
                            "Content-Length: 0\r\n" +
                            "Connection: close\r\n\r\n"
                        ).toByteArray(StandardCharsets.ISO_8859_1)
                )
                out.flush()
                return
            }

            if (req.method == "GET" && (req.path == "/print" || req.path == "/health" || req.path == "/")) {
                respond(out, 200, JSONObject().put("success", true).put("service", "taldedor-embedded-print").put("port", PORT))
                return
            }

            if (req.method == "POST" && (req.path == "/print" || req.path == "/kitchen-print")) {
                val id = Integer.toHexString((Math.random() * 0x0FFFFFFF).toInt())
                val isKitchen = req.path == "/kitchen-print"
                // A missing url becomes empty, and handlePrintJob then falls back to the body.
                val url = req.query["url"] ?: ""
                Log.i(TAG, "🖨️ $id ${req.path} url=${url.ifEmpty { "(gövde)" }} body=${req.body.length}b")
                // Unlike printNow, this get has no time limit, so the connection stays open until
                // the queued job finishes.
                val result = printQueue.submit(Callable { handlePrintJob(id, url, req.body, isKitchen) }).get()
                val ok = result.optBoolean("success", false)
                respond(
                    out,
                    if (ok) 200 else 500,
                    JSONObject().put("success", ok).put("id", id)
                        .put("error", if (ok) JSONObject.NULL else result.optString("error", "Yazdırma tamamlanamadı."))
                )
                return
            }

            if (req.method == "POST" && (req.path == "/barcode-print" || req.path == "/image-print")) {
                Log.w(TAG, "⚠️ ${req.path} desteklenmiyor (RAW/GDI)")
                respond(
                    out,
                    501,
                    JSONObject().put("success", false).put("error", "Barkod/görsel baskısı bu sürümde desteklenmiyor.")
                )
                return
            }

            // Any other method and path pair, including GET on /kitchen-print.
            respond(out, 404, JSONObject().put("success", false).put("error", "Endpoint not found"))
        } catch (e: Exception) {
            Log.e(TAG, "Bağlantı hatası: ${e.message}")
        } finally {
            // Runs on every path, including the early returns above, so each socket is closed
            // exactly here.
            try {
                sock.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Reads the header one byte at a time so no body bytes are consumed early, then reads exactly
     * Content-Length bytes.
     */
    private fun parseRequest(input: InputStream): HttpRequest? {
        // Header'ı CRLFCRLF görene kadar byte byte oku
        val buf = ArrayList<Byte>(1024)
        // State counts progress through CR LF CR LF: 1 after \r, 2 after \r\n, 3 after \r\n\r, 4
        // at the end. A header ending in bare \n\n never reaches 4 and stops at the size cap.
        var state = 0
        while (true) {
            val b = input.read()
            if (b < 0) return null
            buf.add(b.toByte())
            state = when {
                b == '\r'.code && (state == 0 || state == 2) -> state + 1
                b == '\n'.code && state == 1 -> 2
                b == '\n'.code && state == 3 -> 4
                else -> 0
            }
            if (state == 4) break
            // Header limit of 65536 bytes, checked after every byte.
            if (buf.size > 65536) return null // header çok büyük
        }
        // ISO-8859-1 maps each byte to exactly one char, so the split on CRLF is byte-exact.
        val headerText = String(buf.toByteArray(), StandardCharsets.ISO_8859_1)
        val lines = headerText.split("\r\n")
        val first = lines.firstOrNull() ?: return null
        // "POST /print?url=x HTTP/1.1" gives method POST and target "/print?url=x".
        val parts = first.split(" ")
        if (parts.size < 2) return null
        val method = parts[0].uppercase()
        val target = parts[1]

        // If Content-Length is missing or not a number, the body is empty; when the header
        // repeats, the last one wins.
        var contentLength = 0
        for (i in 1 until lines.size) {
            val line = lines[i]
            val idx = line.indexOf(':')
            if (idx > 0) {
                val name = line.substring(0, idx).trim()
                if (name.equals("Content-Length", true)) {
                    contentLength = line.substring(idx + 1).trim().toIntOrNull() ?: 0
                }
            }
        }
        if (contentLength > MAX_BODY) return null

        val body = ByteArray(contentLength)
        var off = 0
        while (off < contentLength) {
            val r = input.read(body, off, contentLength - off)
            // On early EOF the bytes received so far are kept, so the body can be shorter than
            // declared.
            if (r < 0) break
            off += r
        }
        val bodyStr = String(body, 0, off, StandardCharsets.UTF_8)

        // query parse
        val qIdx = target.indexOf('?')
        val path = if (qIdx >= 0) target.substring(0, qIdx) else target
        val query = HashMap<String, String>()
        if (qIdx >= 0) {
            // Pairs with no '=' or an empty key are skipped, as are pairs that fail to decode. A
            // repeated key keeps its last value, and '+' decodes to a space.
            for (pair in target.substring(qIdx + 1).split("&")) {
                val eq = pair.indexOf('=')
                if (eq > 0) {
                    try {
                        query[URLDecoder.decode(pair.substring(0, eq), "UTF-8")] =
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
                    } catch (_: Exception) {
                    }
                }
            }
        }
        return HttpRequest(method, path, query, bodyStr)
    }

    /**
     * Content-Length counts UTF-8 bytes, not chars, so "ş" adds 2. Status codes not listed below
     * get the reason text "Error", for example 500.
     */
    private fun respond(out: BufferedOutputStream, status: Int, json: JSONObject) {
        val text = json.toString()
        val bytes = text.toByteArray(StandardCharsets.UTF_8)
        val statusText = when (status) {
            200 -> "OK"; 404 -> "Not Found"; 501 -> "Not Implemented"; else -> "Error"
        }
        val head = "HTTP/1.1 $status $statusText\r\n" +
            "Content-Type: application/json; charset=utf-8\r\n" +
            "Access-Control-Allow-Origin: *\r\n" +
            "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
            "Access-Control-Allow-Headers: Content-Type, Access-Control-Request-Private-Network\r\n" +
            "Access-Control-Allow-Private-Network: true\r\n" +
            "Content-Length: ${bytes.size}\r\n" +
            "Connection: close\r\n\r\n"
        out.write(head.toByteArray(StandardCharsets.ISO_8859_1))
        out.write(bytes)
        out.flush()
    }

    // ---------------------------------------------------------------- Print

    private fun handlePrintJob(id: String, url: String, body: String, isKitchen: Boolean): JSONObject {
        // Never throws: every outcome, including exceptions, comes back as JSON with success and,
        // on failure, error.
        return try {
            val printer = PrinterRegistry.forRole(ctx, isKitchen)
                ?: return JSONObject().put("success", false)
                    .put("error", "Kayıtlı yazıcı yok — Taldedor POS Ayarlar ekranından yazıcı ekleyin (sol üst köşeye 3 dokunuş).")

            val paperDots = PosConfig.paperDots(ctx)
            // A body counts as HTML only if it starts with '<' and has more than 200 chars after
            // leading whitespace; shorter HTML goes to the url branch first.
            val looksLikeHtml = body.trimStart().let { it.length > 200 && it.startsWith("<") }

            // Priority runs long HTML, then url, then any non-empty body not starting with '{'. A
            // body of {"a":1} with no url fails, and a null bitmap from the renderer is reported
            // as a render timeout.
            val bitmap: Bitmap = when {
                looksLikeHtml -> renderer.renderHtml(body, paperDots)
                url.isNotEmpty() -> renderer.renderUrl(normalizePrintUrl(url), paperDots)
                body.trimStart().let { it.isNotEmpty() && !it.startsWith("{") } ->
                    renderer.renderHtml(body, paperDots)
                else -> return JSONObject().put("success", false).put("error", "URL ve yazdırılabilir HTML boş")
            } ?: return JSONObject().put("success", false).put("error", "Fiş içeriği yüklenemedi (render zaman aşımı).")

            val result = PrinterRegistry.print(ctx, printer, bitmap)
            // The bitmap is freed once the printer call returns, whether it succeeded or not.
            bitmap.recycle()
            return if (result.isSuccess) {
                Log.i(TAG, "✅ $id yazdırıldı → ${printer.name} (${printer.type})")
                JSONObject().put("success", true)
            } else {
                Log.e(TAG, "❌ $id başarısız: ${result.exceptionOrNull()?.message}")
                JSONObject().put("success", false).put("error", mapPrintError(result.exceptionOrNull()?.message))
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ $id istisna: ${e.message}")
            JSONObject().put("success", false).put("error", e.message ?: "Yazdırma tamamlanamadı.")
        }
    }

    /**
     * Matches on the lowercased reason, so "ECONNREFUSED (Connection refused)" gives the
     * unreachable message; any text containing "connect" or "route" also maps there. Null or empty
     * gives the generic message.
     */
    private fun mapPrintError(reason: String?): String {
        val m = (reason ?: "").lowercase()
        if (m.isEmpty()) return "Yazdırma tamamlanamadı."
        if (m.contains("econnrefused") || m.contains("connect") || m.contains("route"))
            return "Yazıcıya ulaşılamadı (kapalı veya bağlı değil)."
        return "Yazdırma tamamlanamadı: $reason"
    }

    private fun normalizePrintUrl(rawUrl: String): String {
        return try {
            val u = URI(rawUrl)
            val host = (u.host ?: "").lowercase()
            val isLoopback = host == "localhost" || host == "::1" || host == "127.0.0.1"
            if (isLoopback) return rawUrl
            val base = URI(PosConfig.baseUrl(ctx))
            if (u.host == base.host && u.scheme == base.scheme) return rawUrl
            val pathAndQuery = rawUrl.substring(rawUrl.indexOf('/', rawUrl.indexOf("//") + 2).let { if (it < 0) rawUrl.length else it })
                .ifEmpty { "/" }
            val fixed = "${base.scheme}://${base.authority}$pathAndQuery"
            Log.i(TAG, "🔁 URL host normalize: $rawUrl → $fixed")
            fixed
        } catch (_: Exception) {
            // Any parse error leaves the URL as given.
            rawUrl
        }
    }
}
