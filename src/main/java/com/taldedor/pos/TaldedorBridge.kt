/*
 * Exposes methods to page JavaScript through @JavascriptInterface: storing and reading the
 * restaurant id in private SharedPreferences, logging in against the server, controlling the app
 * window, and handing print jobs to the application's print server. nativeLogin performs a
 * blocking HTTP POST and, on a successful reply with a positive restorant_id, stores it through
 * saveRestorantId, which getRestorantId and hasSavedRestorant then read. Work that touches the
 * Activity is posted with runOnUiThread, since JavaScript interface calls arrive on a background
 * thread. Login and printing report back as JSON text.
 */
package com.taldedor.pos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import org.json.JSONObject

/**
 * Sayfaya açılan JavaScript köprüsü: oturum, uygulama kontrolü ve baskı işleri.
 */
class TaldedorBridge(private val activity: Activity) {

    /**
     * Returns "0" when nothing is stored, so a non-positive value means no restaurant has been
     * saved.
     */
    @JavascriptInterface
    fun getRestorantId(): String = prefs().getString("restorant_id", "0") ?: "0"

    @JavascriptInterface
    fun saveRestorantId(id: String) {
        // Non-numeric, zero or negative input is ignored silently; a valid value is stored
        // normalized, e.g. " 42 " becomes "42".
        val n = id.trim().toIntOrNull() ?: return
        if (n > 0) prefs().edit().putString("restorant_id", n.toString()).apply()
    }

    /**
     * Not annotated, so only Kotlin code can clear the saved id; the page cannot.
     */
    fun clearRestorantId() {
        prefs().edit().remove("restorant_id").apply()
    }

    /**
     * A stored value that isn't a number counts as 0, i.e. not saved.
     */
    fun hasSavedRestorant(): Boolean = (getRestorantId().toIntOrNull() ?: 0) > 0

    /** Sunucu login API — istek Android tarafında yapılır. */
    @JavascriptInterface
    fun nativeLogin(email: String, password: String): String {
        if (email.isBlank() || password.isBlank()) {
            return JSONObject().put("success", false).put("error", "E-posta ve şifre gerekli").toString()
        }
        return try {
            // The base URL is concatenated directly with the path, so it must end with a slash for
            // the request to reach api/login_simple.php.
            val url = URL(PosConfig.baseUrl(activity) + "api/login_simple.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Timeouts are in milliseconds: 12 seconds to connect, 20 seconds to read.
            conn.connectTimeout = 12000
            conn.readTimeout = 20000
            conn.doOutput = true
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            // The email is trimmed but the password is sent exactly as typed.
            val payload = JSONObject()
                .put("mode", "owner")
                .put("email", email.trim())
                .put("password", password)
                .toString()
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream so the server's JSON error can still be
            // shown; if that is null, inputStream is read, which throws for an error code and
            // lands in the outer catch.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
            val body = stream.bufferedReader().use { it.readText() }
            conn.disconnect()
            // A body that isn't JSON returns early with the HTTP code, e.g. an HTML page with
            // status 502 gives "Sunucu beklenmeyen yanıt verdi (HTTP 502)".
            val json = try {
                JSONObject(body)
            } catch (_: Exception) {
                return JSONObject()
                    .put("success", false)
                    .put("error", "Sunucu beklenmeyen yanıt verdi (HTTP $code)")
                    .toString()
            }
            val user = json.optJSONObject("user")
            val rid = user?.optInt("restorant_id", 0) ?: 0
            // Success requires both success=true and user.restorant_id > 0; a success reply
            // without a positive id is reported as a failure.
            if (json.optBoolean("success", false) && rid > 0) {
                saveRestorantId(rid.toString())
                Log.i(TAG, "login ok, restorant_id=$rid")
                JSONObject().put("success", true).put("restorant_id", rid).toString()
            } else {
                // The error text prefers the error field, then message, then the default.
                val err = json.optString("error", json.optString("message", "Giriş başarısız"))
                JSONObject().put("success", false).put("error", err).toString()
            }
        } catch (e: Exception) {
            Log.e(TAG, "login hatası: ${e.message}")
            JSONObject().put("success", false).put("error", "Sunucuya ulaşılamadı: ${e.message}").toString()
        }
    }

    @JavascriptInterface
    fun closeApp() {
        activity.runOnUiThread { activity.finishAffinity() }
    }

    @JavascriptInterface
    fun minimizeApp() {
        activity.runOnUiThread { activity.moveTaskToBack(true) }
    }

    @JavascriptInterface
    fun openExternal(url: String) {
        // Only http and https URLs are opened and other schemes are dropped silently; a failure to
        // start the viewing activity is swallowed.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        activity.runOnUiThread {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {
            }
        }
    }

    @JavascriptInterface
    fun getBaseUrl(): String = PosConfig.baseUrl(activity)

    @JavascriptInterface
    fun getDesktopWidth(): String = PosConfig.desktopWidth(activity).toString()

    @JavascriptInterface
    fun getVersion(): String = try {
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
    } catch (_: Exception) {
        ""
    }

    @JavascriptInterface
    fun triggerUpdateCheck() {
        // Does something only when the host Activity is a MainActivity; otherwise the call has no
        // effect.
        activity.runOnUiThread {
            (activity as? MainActivity)?.checkUpdatesFromPage()
        }
    }

    /** POS Ayarları ekranını açar. */
    @JavascriptInterface
    fun openPosSettings() {
        activity.runOnUiThread {
            try {
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * JS'den gelen baskı işini PrintServer'a iletir.
     * path içindeki "url" parametresi veya JSON gövdedeki "url" alanı baskı adresi olarak kullanılır.
     */
    @JavascriptInterface
    fun printJob(path: String, body: String, contentType: String): String {
        return try {
            // Both a missing PosApp and a printServer access that throws return the same "not
            // ready" JSON instead of an exception.
            val pos = activity.application as? PosApp
                ?: return JSONObject().put("success", false).put("error", "PrintServer hazır değil").toString()
            val ps = try {
                pos.printServer
            } catch (_: Exception) {
                return JSONObject().put("success", false).put("error", "PrintServer hazır değil").toString()
            }
            // An empty path defaults to /print; any path containing "kitchen", ignoring case,
            // marks the job as a kitchen job.
            val p = path.trim().ifEmpty { "/print" }
            val kitchen = p.contains("kitchen", ignoreCase = true)
            var url = ""
            // Parses the query string by hand: the last url= parameter wins, its value is
            // URL-decoded, and the raw text is used if decoding fails. Example:
            // /print/kitchen?url=a%2Fb yields kitchen=true and url "a/b".
            if (p.indexOf('?') >= 0) {
                for (kv in p.substring(p.indexOf('?') + 1).split("&")) {
                    val eq = kv.indexOf('=')
                    if (eq > 0 && kv.substring(0, eq) == "url")
                        url = try {
                            URLDecoder.decode(kv.substring(eq + 1), "UTF-8")
                        } catch (_: Exception) {
                            kv.substring(eq + 1)
                        }
                }
            }
            val ct = contentType.lowercase(Locale.ROOT)
            var buf = ""
            val raw = body.trimStart()
            // A JSON body supplies the url only when the path gave none; it is kept as print
            // content only if it contains '<', and a body that fails to parse is kept as content.
            if (url.isEmpty() && raw.startsWith("{")) {
                try {
                    val o = JSONObject(raw)
                    url = o.optString("url", "")
                    if (raw.contains('<')) buf = body
                } catch (_: Exception) {
                    buf = body
                }
            } else {
                buf = body
            }
            // An HTML content type or a body starting with '<' always sends the full original
            // body, overriding the choices made for JSON above.
            if (ct.contains("html") || raw.startsWith("<")) buf = body
            Log.i(TAG, "printJob kitchen=$kitchen urlLen=${url.length} bodyLen=${buf.length}")
            ps.printNow(url, buf, kitchen).toString()
        } catch (e: Exception) {
            Log.e(TAG, "printJob hata: ${e.message}")
            JSONObject().put("success", false).put("error", e.message ?: "Yazdırma tamamlanamadı.").toString()
        }
    }

    /**
     * All restaurant-id reads and writes use this one private preferences file.
     */
    private fun prefs(): SharedPreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "TaldedorBridge"
        private const val PREFS = "taldedor_pos_auth"
    }
}
