/*
 * Shared Robolectric test support. The AppTest base class gives each test its PosApp and stops
 * that app's print server afterwards. Helpers advance the main looper while waiting on a condition
 * or on background work, and send plain HTTP requests to the print server on port 8080. Other
 * helpers provide loopback TCP printers that record each connection's bytes, find the POS WebView
 * and build a USB printer device.
 */
package com.taldedor.pos

import android.app.Activity
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Her test yeni bir PosApp alır; onun 8080'deki PrintServer'ı test sonunda kapatılır. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The application Robolectric creates from the manifest, cast to PosApp.
     */
    val app: PosApp get() = RuntimeEnvironment.getApplication() as PosApp

    /** Fiş ve mutfak rolünde iki loopback yazıcı kaydeder, baskı sunucusunu bekler. */
    fun withReceiptAndKitchenPrinters(block: (receipt: LoopbackPrinter, kitchen: LoopbackPrinter) -> Unit) =
        LoopbackPrinter().use { receipt ->
            LoopbackPrinter().use { kitchen ->
                PrinterRegistry.add(app, receipt.printer("fis"))
                // Receipt and kitchen printers are registered under the ids fis and mutfak. The
                // nested use blocks close both sockets after block returns.
                PrinterRegistry.add(app, kitchen.printer("mutfak"))
                // The kitchen role is set explicitly, since without it the kitchen role falls back
                // to the receipt printer.
                PrinterRegistry.setKitchenId(app, "mutfak")
                // Waits for the print server, so block can send requests at once.
                awaitPrintServer()
                block(receipt, kitchen)
            }
        }

    @After
    fun stopPrintServer() {
        // Every test's PosApp serves on the same port 8080. The server is awaited first, so stop
        // is not called on one that is still starting.
        awaitPrintServer()
        app.printServer.stop()
    }
}

/** Koşul sağlanana kadar ana looper'ı ileri sarar (render ve UI işleri orada koşar). */
fun idleUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    // The deadline is kept in nanoseconds. The default timeout is 30 seconds.
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!condition()) {
        // fail throws AssertionError, which ends the wait and fails the test.
        if (System.nanoTime() > end) fail("koşul ${timeoutMs}ms içinde sağlanmadı")
        // Each round advances virtual time by 100 ms, running the main-looper tasks that fall due,
        // then sleeps 10 ms of real time so other threads can progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** İşi arka planda çalıştırır, bitene kadar ana looper'ı ileri sarar. */
fun <T> whileIdling(task: () -> T): T {
    // FutureTask keeps the task's result or exception. future.get returns the result or rethrows
    // the exception wrapped in ExecutionException.
    val future = FutureTask(task)
    // The task runs on its own thread because it may wait on work that only runs while this thread
    // advances the main looper.
    Thread(future).start()
    idleUntil { future.isDone }
    return future.get()
}

/** 127.0.0.1:8080'deki PrintServer'a istek: (HTTP durum kodu, gövde). */
fun printServer(method: String, path: String, body: String? = null): Pair<Int, String> {
    // The path is appended directly to the fixed host and port.
    val conn = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
    conn.requestMethod = method
    if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }
    }
    val code = conn.responseCode
    // HttpURLConnection throws from inputStream for statuses of 400 and above, so those are read
    // from errorStream. A null errorStream gives an empty text.
    val text = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
    return code to text
}

fun awaitPrintServer() {
    // Deadline of 10 seconds. Exceptions, such as a refused connection while the server starts,
    // are retried until then and rethrown after it.
    val end = System.nanoTime() + 10_000_000_000
    while (true) {
        try {
            if (JSONObject(printServer("GET", "/health").second).optBoolean("success")) return
        } catch (e: Exception) {
            if (System.nanoTime() > end) throw e
        }
        Thread.sleep(50)
    }
}

/** Loopback'te dinleyen "tcp" yazıcı: her bağlantıda gelen baytlar bir iş olur. */
class LoopbackPrinter : Closeable {
    /**
     * Port 0 picks a free port. The backlog is 10, and the socket binds to loopback only.
     */
    private val socket = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
    private val jobs = LinkedBlockingQueue<ByteArray>()
    val port: Int get() = socket.localPort

    init {
        Thread {
            try {
                // Connections are served one at a time. readBytes reads until the client closes,
                // so a job is everything sent over one connection. Closing the socket makes accept
                // throw, which ends the thread quietly.
                while (true) socket.accept().use { jobs.put(it.getInputStream().readBytes()) }
            } catch (_: Exception) {
            }
        }.apply { isDaemon = true }.start()
    }

    fun printer(id: String, name: String = id) = PosPrinter(id, name, "tcp", host = "127.0.0.1", port = port)

    /**
     * Waits up to 10 seconds for a job and returns null if none arrives.
     */
    fun nextJob(): ByteArray? = jobs.poll(10, TimeUnit.SECONDS)

    override fun close() = socket.close()
}

/** Ekranın içerik görünümündeki ilk WebView (MainActivity'nin POS sayfası). */
fun Activity.posWebView(): WebView = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** Tek bir yazıcı arayüzü ve bulk OUT ucu olan USB cihazı. */
fun usbPrinterDevice(vid: Int, pid: Int): UsbDevice {
    // The interface has id 0, alternate setting 0, the printer class, then subclass 1 and protocol
    // 2.
    val intf = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
    // Endpoint address 0x01 has bit 7 clear, making it an OUT endpoint. It is bulk with a 512-byte
    // maximum packet.
    intf.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
    val config = UsbConfiguration(1, "cfg", 0, 50)
    config.setInterfaces(arrayOf(intf))
    // Builds the device with the given VID and PID and the single configuration above. The serial
    // reader returns the same serial as the builder.
    return UsbDevice.Builder(
        "/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "Taldedor", "Termal Yazıcı", "1.0",
        arrayOf(config), "SN1", false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "SN1"
    })
}
