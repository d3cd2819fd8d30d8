// STAND-IN: the restaurant's POS web backend (the server at PosConfig.baseUrl), which
// cannot be had here. One small HTTP server on loopback serving only what the app
// calls: the login page, api/login_simple.php, api/pos_crash_report.php,
// api/pos_active_table.php, pos_customer_display.php and api/pos_app_version.php.
package com.taldedor.pos.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

class PosBackendStub(
    private val email: String,
    private val password: String,
    private val restorantId: Int,
    private val appVersion: String,
    private val apkUrl: String,
    port: Int = 0,
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Gelen çökme/olay raporları, geliş sırasıyla. */
    val crashReports = CopyOnWriteArrayList<String>()

    /** Kasadaki aktif masa; POST api/pos_active_table.php ile değişir. */
    @Volatile var activeTable = 0

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): PosBackendStub {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val post = ex.requestMethod == "POST"
        when (ex.requestURI.path) {
            "/logintr.php" -> send(ex, 200, "text/html", LOGIN_PAGE)
            "/api/login_simple.php" -> {
                val req = JSONObject(body)
                if (post && req.optString("email") == email && req.optString("password") == password) {
                    send(ex, 200, JSON, JSONObject().put("success", true)
                        .put("user", JSONObject().put("restorant_id", restorantId)).toString())
                } else {
                    send(ex, 401, JSON, JSONObject().put("success", false).put("error", "E-posta veya şifre hatalı").toString())
                }
            }
            "/api/pos_crash_report.php" -> {
                crashReports.add(body)
                println("[pos-backend] çökme raporu: $body")
                send(ex, 200, JSON, "{\"success\":true}")
            }
            "/api/pos_active_table.php" -> {
                if (post) activeTable = JSONObject(body).getInt("masaid")
                send(ex, 200, JSON, JSONObject().put("masaid", activeTable).toString())
            }
            "/pos_customer_display.php" -> send(ex, 200, "text/html",
                "<!doctype html><html><head><meta charset=\"utf-8\"></head><body><h1>Masa $activeTable</h1></body></html>")
            "/api/pos_app_version.php" -> send(ex, 200, JSON, JSONObject().put("version", appVersion).put("url", apkUrl).toString())
            else -> send(ex, 404, "text/plain", "bulunamadı")
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private companion object {
        const val JSON = "application/json"
        val LOGIN_PAGE = """
            <!doctype html><html><head><meta charset="utf-8"><title>Taldedor POS</title></head><body>
            <form onsubmit="var r=JSON.parse(TaldedorBridge.nativeLogin(this.email.value,this.password.value));
              document.getElementById('m').textContent=r.success?'Giriş başarılı':r.error;return false">
            <input name="email" type="email" placeholder="E-posta">
            <input name="password" type="password" placeholder="Şifre">
            <button>Giriş</button></form><p id="m"></p></body></html>
        """.trimIndent()
    }
}
