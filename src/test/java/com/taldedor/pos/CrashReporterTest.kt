/*
 * Checks that CrashReporter, once installed, posts an uncaught thread exception to the backend's
 * crash report endpoint and then passes the same exception on to the handler that was the default
 * before install. It also checks that reportEvent posts an event line. The test replaces the
 * process-wide default handler and restores it in finally, so later tests see the original one.
 */
package com.taldedor.pos

import com.taldedor.pos.stubs.PosBackendStub
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashReporterTest : AppTest() {

    @Test
    fun uncaughtExceptionIsReportedThenHandedOn() {
        val backend = PosBackendStub("", "", 0, "", "").start()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        try {
            PosConfig.setBaseUrl(app, backend.baseUrl)
            // Aynı JVM'de önceki testlerin PosApp'i kurmuş olabilir: bu uygulama için yeniden kur.
            CrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
            val handedOn = AtomicReference<Throwable>()
            // This handler is set before install on purpose. A handler set after install would
            // replace CrashReporter's handler, and then no report would be sent.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.set(e) }
            CrashReporter.install(app)

            val crash = IllegalStateException("adisyon kapanmadı")
            // join waits until the thread has died, and the JVM runs the default handler on that
            // thread before it ends. The assertions that follow therefore expect the report to
            // have been posted by the time join returns.
            Thread({ throw crash }, "kasa").apply { start(); join() }
            assertSame(crash, handedOn.get())
            val report = backend.crashReports.single()
            assertTrue(report, report.startsWith("app=TaldedorPOS/1.0.0 "))
            assertTrue(report, report.contains("UNCAUGHT thread=kasa java.lang.IllegalStateException: adisyon kapanmadı"))

            CrashReporter.reportEvent(app, "RENDERER_GONE müşteri ekranı")
            // The report from reportEvent is only expected to arrive eventually, so its arrival is
            // polled.
            idleUntil { backend.crashReports.size == 2 }
            assertTrue(backend.crashReports[1].endsWith(":: EVENT RENDERER_GONE müşteri ekranı"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
            backend.stop()
        }
    }
}
