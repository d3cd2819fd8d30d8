/*
 * At process start, installs crash reporting, then creates and starts the print server.
 */
package com.taldedor.pos

import android.app.Application
import android.webkit.WebView

class PosApp : Application() {
    lateinit var printServer: PrintServer
    override fun onCreate() {
        super.onCreate()
        // CrashReporter tüm süreç için en başta kurulur.
        CrashReporter.install(this)
        // Must run before any WebView exists in the process.
        WebView.enableSlowWholeDocumentDraw()
        printServer = PrintServer(this)
        printServer.start()
    }
}
