// STAND-IN: the WebView renderer. Robolectric's WebView draws nothing and fires no page
// callbacks, so every load would wait out its timeout; this shadow completes each load
// (onPageStarted, onPageFinished) on the main looper and, as a browser does, puts each
// loaded address in the back/forward history. Pages stay blank.
package com.taldedor.pos.stubs

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowLoadingWebView : ShadowWebView() {
    init {
        performSuccessfulPageLoadClientCallbacks()
    }

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        pushEntryToHistory(url)
    }
}
