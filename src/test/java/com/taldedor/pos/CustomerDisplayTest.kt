/*
 * Drives the customer display from start to end. With an external display added, MainActivity
 * shows a Presentation whose content is a WebView loading pos_customer_display.php from the
 * backend. The test checks that the page reloads only when the backend's active table changes. It
 * also checks that a main-frame load error shows a waiting page and retries after about 20
 * seconds, and that the presentation follows displays being removed and re-added and the activity
 * being destroyed.
 */
package com.taldedor.pos

import android.app.Presentation
import android.net.Uri
import android.view.Display
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.taldedor.pos.stubs.PosBackendStub
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper

class CustomerDisplayTest : AppTest() {

    /**
     * Returns the dialog Robolectric recorded most recently. After a display is re-added, this is
     * the new Presentation, not the first one.
     */
    private fun presentation() = ShadowDialog.getLatestDialog() as Presentation

    /**
     * Counts page loads by the size of the WebView's back/forward history, so each reload adds
     * one.
     */
    private fun pageLoads(web: WebView) = web.copyBackForwardList().size

    @Test
    fun showsCustomerPageAndFollowsTableAndDisplays() {
        val backend = PosBackendStub("", "", 0, "", "").start()
        try {
            PosConfig.setBaseUrl(app, backend.baseUrl)
            // The first argument is a Robolectric resource qualifier string that sets the new
            // display's size.
            val displayId = ShadowDisplayManager.addDisplay("w1280dp-h800dp", Display.TYPE_EXTERNAL)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            ShadowLooper.idleMainLooper()
            val shown = presentation()
            assertTrue(shown.isShowing)
            val web = shown.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            assertEquals(backend.baseUrl + "pos_customer_display.php", shadowOf(web).lastLoadedUrl)

            // Kasada masa değişince sonraki yoklamalar sayfayı yeniler; değişmezse yenilemez.
            ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
            // Advancing the looper does not wait for real network I/O, so a wall-clock wait lets
            // the poll's exchange with the backend finish.
            Thread.sleep(1000) // ilk yoklama masayı (0) öğrenir
            val before = pageLoads(web)
            // The next poll of api/pos_active_table.php reads this value back from the backend.
            backend.activeTable = 5
            idleUntil { pageLoads(web) > before }
            val after = pageLoads(web)
            // Three more polling periods with the table unchanged must add no loads. This ties a
            // reload to a change of table, not to every poll.
            repeat(3) {
                ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
                Thread.sleep(200)
            }
            assertEquals(after, pageLoads(web))

            // Yükleme hatasında bekleme sayfası, 20 sn sonra yeniden deneme.
            shadowOf(web).webViewClient.onReceivedError(web, mainFrame(), null)
            assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Bağlantı bekleniyor"))
            // 21 seconds of virtual time passes the 20-second retry delay. After that, exactly one
            // load beyond "after" is expected.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
            assertEquals(after + 1, pageLoads(web))

            // Removing the display must dismiss the presentation. Adding a display back must show
            // a new Presentation instance, not the old one again.
            ShadowDisplayManager.removeDisplay(displayId)
            ShadowLooper.idleMainLooper()
            assertFalse(shown.isShowing)
            ShadowDisplayManager.addDisplay("w1280dp-h800dp", Display.TYPE_EXTERNAL)
            ShadowLooper.idleMainLooper()
            assertTrue(presentation() !== shown && presentation().isShowing)
            // Taking the activity through pause, stop and destroy must also dismiss the current
            // presentation.
            main.pause().stop().destroy()
            assertFalse(presentation().isShowing)
        } finally {
            backend.stop()
        }
    }

    /**
     * isForMainFrame returns true, so the error concerns the page itself and not a subresource.
     */
    private fun mainFrame() = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("http://127.0.0.1/")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
