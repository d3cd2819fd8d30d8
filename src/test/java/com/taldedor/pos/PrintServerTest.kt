package com.taldedor.pos

import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class PrintServerTest : AppTest() {

    /**
     * Posted as the raw request body, not wrapped in JSON.
     */
    private val receiptHtml = "<html><body>" + "<p>Adisyon satırı</p>".repeat(20) + "</body></html>"

    @Test
    fun printsReceiptAndKitchenJobsAsEscPos() {
        withReceiptAndKitchenPrinters { receipt, kitchen ->
            val (code, body) = whileIdling { printServer("POST", "/print", receiptHtml) }
            // Passing the body as the message shows the server's error text if the status is not
            // 200.
            assertEquals(body, 200, code)
            val job = receipt.nextJob()!!
            // ESC @, ardından satır başına 72 bayt (80 mm = 576 nokta) raster, sonda kesim.
            assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 72, 0), job.copyOf(8))
            assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x01), job.copyOfRange(job.size - 3, job.size))

            assertEquals(200, whileIdling { printServer("POST", "/kitchen-print", receiptHtml) }.first)
            assertNotNull(kitchen.nextJob())
        }
    }

    @Test
    fun answersFailuresWithTheCodesMessages() {
        awaitPrintServer()
        fun error(body: String) = whileIdling { printServer("POST", "/print", body) }
            .let { (code, text) -> assertEquals(500, code); JSONObject(text).getString("error") }

        // This check must come before any printer is registered. It expects the message that asks
        // the user to add one.
        assertEquals(
            "Kayıtlı yazıcı yok — Taldedor POS Ayarlar ekranından yazıcı ekleyin (sol üst köşeye 3 dokunuş).",
            error(receiptHtml),
        )
        // Binding port 0 and closing at once gives a local port with nothing listening, so the TCP
        // connect fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        PrinterRegistry.add(app, PosPrinter("kapali", "Kapalı", "tcp", host = "127.0.0.1", port = closedPort))
        // JSON carrying neither url nor html gives the empty-input message, even though a printer
        // is now registered.
        assertEquals("URL ve yazdırılabilir HTML boş", error("{}"))
        assertEquals("Yazıcıya ulaşılamadı (kapalı veya bağlı değil).", error(receiptHtml))
    }

    @Test
    fun answersHealthPreflightAndOtherPaths() {
        awaitPrintServer()
        val (code, body) = printServer("GET", "/")
        assertEquals(200, code)
        assertEquals("taldedor-embedded-print", JSONObject(body).getString("service"))

        val preflight = URL("http://127.0.0.1:8080/print").openConnection() as HttpURLConnection
        preflight.requestMethod = "OPTIONS"
        // A preflight is answered with 204, a wildcard origin and the private-network header that
        // browsers check before a page calls a loopback address.
        assertEquals(204, preflight.responseCode)
        assertEquals("*", preflight.getHeaderField("Access-Control-Allow-Origin"))
        assertEquals("true", preflight.getHeaderField("Access-Control-Allow-Private-Network"))

        // /image-print is known but answers 501, while an unknown path such as /yok answers 404.
        assertEquals(501, printServer("POST", "/image-print", "x").first)
        assertEquals(404, printServer("GET", "/yok").first)
    }
}
