/*
 * Tests the JavaScript bridge that MainActivity registers on its WebView as TaldedorBridge,
 * calling its methods directly from Kotlin. It covers nativeLogin against the backend's login API
 * and the stored restaurant id, opening settings, the update check against
 * api/pos_app_version.php, and printJob forwarding to the print server. Each test starts a fresh
 * backend and sets it as the base URL before the activity is built.
 */
package com.taldedor.pos

import android.content.Intent
import com.taldedor.pos.stubs.PosBackendStub
import java.net.ServerSocket
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class TaldedorBridgeTest : AppTest() {

    private lateinit var backend: PosBackendStub
    private lateinit var activity: MainActivity
    private lateinit var bridge: TaldedorBridge

    @Before
    fun openPos() {
        // The version 1.2.0 here differs from the app's own 1.0.0, and an APK link is given, so
        // the update check is expected to open it.
        backend = PosBackendStub("kasa@taldedor.test", "1234", 42, "1.2.0", "https://indir.example/pos.apk").start()
        // The base URL is set before building the activity, so the WebView and bridge use this
        // backend.
        PosConfig.setBaseUrl(app, backend.baseUrl)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(activity.posWebView()).getJavascriptInterface("TaldedorBridge") as TaldedorBridge
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun nativeLoginAgainstTheBackend() {
        val wrong = JSONObject(bridge.nativeLogin("kasa@taldedor.test", "yanlis"))
        assertFalse(wrong.getBoolean("success"))
        assertEquals("E-posta veya şifre hatalı", wrong.getString("error"))
        // A blank email gets its own message, unlike the backend's. The restaurant id stays "0"
        // after failed logins.
        assertEquals("E-posta ve şifre gerekli", JSONObject(bridge.nativeLogin(" ", "1234")).getString("error"))
        assertEquals("0", bridge.getRestorantId())

        // The email is trimmed before sending, since the backend compares it exactly.
        val ok = JSONObject(bridge.nativeLogin(" kasa@taldedor.test ", "1234"))
        assertTrue(ok.getBoolean("success"))
        assertEquals(42, ok.getInt("restorant_id"))
        assertEquals("42", bridge.getRestorantId())

        // A port with nothing listening makes the request fail, giving the "cannot reach the
        // server" message.
        PosConfig.setBaseUrl(app, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        assertTrue(JSONObject(bridge.nativeLogin("kasa@taldedor.test", "1234")).getString("error").startsWith("Sunucuya ulaşılamadı"))
    }

    @Test
    fun openPosSettingsAndUpdateCheck() {
        bridge.openPosSettings()
        // The start of the settings activity only shows up after the main looper runs.
        ShadowLooper.idleMainLooper()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        bridge.triggerUpdateCheck()
        // The update check finishes asynchronously, so the test polls until an activity has
        // started.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val update = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        assertEquals("https://indir.example/pos.apk", update.dataString)

        // A second backend reporting 1.0.0, the app's own version, leads to the up-to-date toast
        // instead.
        val same = PosBackendStub("", "", 0, "1.0.0", "").start()
        try {
            PosConfig.setBaseUrl(app, same.baseUrl)
            bridge.triggerUpdateCheck()
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Uygulama güncel (1.0.0)", ShadowToast.getTextOfLatestToast())
        } finally {
            same.stop()
        }
    }

    @Test
    fun printJobSendsKitchenPathAndUrlToThePrintServer() {
        withReceiptAndKitchenPrinters { receipt, kitchen ->
            val receiptUrl = backend.baseUrl + "adisyon.php?id=7"

            // printJob waits on the print server, which needs the main looper to render, so it
            // runs under whileIdling.
            val fromPath = whileIdling {
                // Path form: the receipt URL is URL-encoded into the query, with an empty body and
                // content type. The kitchen path sends it to the kitchen printer.
                bridge.printJob("/kitchen-print?url=" + URLEncoder.encode(receiptUrl, "UTF-8"), "", "")
            }
            assertTrue(fromPath, JSONObject(fromPath).getBoolean("success"))
            assertNotNull(kitchen.nextJob())

            val fromBody = whileIdling {
                // Body form: JSON carrying url, posted to /print, goes to the receipt printer.
                bridge.printJob("/print", JSONObject().put("url", receiptUrl).toString(), "application/json")
            }
            assertTrue(fromBody, JSONObject(fromBody).getBoolean("success"))
            assertNotNull(receipt.nextJob())
        }
    }
}
