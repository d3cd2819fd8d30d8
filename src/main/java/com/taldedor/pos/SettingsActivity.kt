/*
 * Builds the POS settings screen in code, with no layout resource. Each field is filled from
 * PosConfig in onCreate and written back in onPause, so every exit from the screen saves it. The
 * printer list is drawn from PrinterRegistry. Each action (add network, USB or iMin printer,
 * assign the receipt or kitchen role, delete) changes the registry and then calls refreshPrinters
 * to redraw the whole list. Test prints render a page off the UI thread with ReceiptRenderer and
 * report the Result in a toast.
 */
package com.taldedor.pos

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * POS Ayarları: ana sistem adresi, masaüstü genişliği, müşteri ekranı, kâğıt
 * genişliği ve yazıcılar. Görünümler kodla kurulur; alanlar ekrandan çıkarken kaydedilir.
 */
class SettingsActivity : Activity() {

    companion object {
        /**
         * Action of the broadcast PendingIntent that carries the user's answer to a USB permission
         * request.
         */
        private const val ACTION_USB_PERMISSION = "com.taldedor.pos.USB_PERMISSION"
    }

    private lateinit var baseUrlInput: EditText
    private lateinit var desktopWidthInput: EditText
    private lateinit var customerDisplaySwitch: Switch
    private lateinit var paper58: RadioButton
    private lateinit var printerList: LinearLayout
    private lateinit var printerNameInput: EditText
    private lateinit var printerHostInput: EditText
    /**
     * First used inside the test-print thread, so the renderer is built there on the first test
     * print; Kotlin's default lazy is synchronized.
     */
    private val renderer by lazy { ReceiptRenderer(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.settings_title)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }

        root.addView(label("Ana sistem adresi"))
        baseUrlInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(PosConfig.baseUrl(this@SettingsActivity))
        }
        root.addView(baseUrlInput)

        root.addView(label("Masaüstü genişliği (px, 0 = otomatik)"))
        desktopWidthInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(PosConfig.desktopWidth(this@SettingsActivity).toString())
        }
        root.addView(desktopWidthInput)

        customerDisplaySwitch = Switch(this).apply {
            text = "Müşteri ekranı"
            isChecked = PosConfig.customerDisplayEnabled(this@SettingsActivity)
        }
        root.addView(customerDisplaySwitch)

        root.addView(label("Kâğıt genişliği"))
        // The view ids double as the paper widths, so check() can select a button directly by its
        // width in millimetres.
        paper58 = RadioButton(this).apply { text = "58 mm"; id = 58 }
        val paper80 = RadioButton(this).apply { text = "80 mm"; id = 80 }
        root.addView(RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            addView(paper58)
            addView(paper80)
            // Any stored width other than 58 selects the 80 mm button.
            check(if (PosConfig.paperMm(this@SettingsActivity) == 58) paper58.id else paper80.id)
        })

        root.addView(label("Yazıcılar"))
        printerList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(printerList)

        root.addView(label("Ağ yazıcısı ekle"))
        printerNameInput = EditText(this).apply { hint = "Yazıcı adı" }
        printerHostInput = EditText(this).apply { hint = "IP veya IP:port" }
        root.addView(printerNameInput)
        root.addView(printerHostInput)
        root.addView(button("Ağ yazıcısı ekle") { addNetworkPrinter() })
        root.addView(button("USB yazıcı ekle") { pickUsbPrinter() })

        // The iMin status line is always shown, while the add button below appears only when the
        // printer is available.
        root.addView(label(IminPrinter.statusText(this)))
        if (IminPrinter.available(this)) {
            root.addView(button("iMin dahili yazıcı ekle") {
                PrinterRegistry.add(this, PosPrinter(PrinterRegistry.newId(), "iMin dahili yazıcı", "imin"))
                refreshPrinters()
            })
        }

        setContentView(ScrollView(this).apply { addView(root) })
        refreshPrinters()
    }

    override fun onPause() {
        super.onPause()
        PosConfig.setBaseUrl(this, baseUrlInput.text.toString())
        // Empty, non-numeric or overflowing input such as "99999999999" is saved as 0, which the
        // label defines as automatic.
        PosConfig.setDesktopWidth(this, desktopWidthInput.text.toString().trim().toIntOrNull() ?: 0)
        PosConfig.setCustomerDisplayEnabled(this, customerDisplaySwitch.isChecked)
        // Only two values can be stored: 58 when that button is checked, otherwise 80.
        PosConfig.setPaperMm(this, if (paper58.isChecked) 58 else 80)
    }

    /** Yazıcı listesi: ad, alt başlık, rolleri ve her biri için işlemler. */
    private fun refreshPrinters() {
        // Rebuilds the list from scratch each time, so the role tags always match the registry
        // after any change.
        printerList.removeAllViews()
        val receiptId = PrinterRegistry.receiptId(this)
        val kitchenId = PrinterRegistry.kitchenId(this)
        val printers = PrinterRegistry.all(this)
        if (printers.isEmpty()) printerList.addView(label("Kayıtlı yazıcı yok"))
        for (p in printers) {
            // One printer may hold both roles, e.g. the same id as receipt and kitchen printer
            // yields " [Fiş, Mutfak]".
            val roles = listOfNotNull("Fiş".takeIf { p.id == receiptId }, "Mutfak".takeIf { p.id == kitchenId })
            printerList.addView(label("${p.name} — ${p.subtitle()}" + if (roles.isEmpty()) "" else " [${roles.joinToString(", ")}]"))
            printerList.addView(LinearLayout(this).apply {
                addView(button("Fiş yazıcısı yap") { PrinterRegistry.setReceiptId(this@SettingsActivity, p.id); refreshPrinters() })
                addView(button("Mutfak yazıcısı yap") { PrinterRegistry.setKitchenId(this@SettingsActivity, p.id); refreshPrinters() })
                addView(button("Test baskısı") { testPrint(p) })
                addView(button("Sil") { PrinterRegistry.remove(this@SettingsActivity, p.id); refreshPrinters() })
            })
        }
    }

    private fun addNetworkPrinter() {
        val (host, port) = PosConfig.parseHostPort(printerHostInput.text.toString())
        // A blank host is rejected before anything is written to the registry.
        if (host.isEmpty()) {
            toast("Yazıcı adresi boş olamaz")
            return
        }
        // A blank name falls back to the host, so every network printer gets a visible label.
        val name = printerNameInput.text.toString().trim().ifEmpty { host }
        // Inputs are cleared only after a successful add, ready for the next entry.
        PrinterRegistry.add(this, PosPrinter(PrinterRegistry.newId(), name, "tcp", host = host, port = port))
        printerNameInput.setText("")
        printerHostInput.setText("")
        refreshPrinters()
    }

    private fun pickUsbPrinter() {
        val devices = UsbPrinter.listCandidates(this)
        if (devices.isEmpty()) {
            toast("Takılı USB yazıcı bulunamadı")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("USB yazıcı seçin")
            .setItems(devices.map { UsbPrinter.displayName(it) }.toTypedArray()) { _, i ->
                val d = devices[i]
                // Stores vendor and product ids rather than the device object, so the printer can
                // be found again later with findDevice after it is replugged.
                PrinterRegistry.add(this, PosPrinter(PrinterRegistry.newId(), UsbPrinter.displayName(d), "usb", vid = d.vendorId, pid = d.productId))
                refreshPrinters()
            }
            .show()
    }

    /** Test fişini arka planda çizip yazıcıya gönderir; USB izni yoksa önce izin istenir. */
    private fun testPrint(p: PosPrinter) {
        if (p.type == "usb") {
            val dev = UsbPrinter.findDevice(this, p.vid, p.pid)
            // An unplugged device (null) gets no permission request.
            if (dev != null && !UsbPrinter.hasPermission(this, dev)) {
                // setPackage limits delivery of the answer to this app; FLAG_IMMUTABLE is required
                // for PendingIntents on newer Android versions.
                val intent = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
                (getSystemService(Context.USB_SERVICE) as UsbManager)
                    .requestPermission(dev, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            }
        }
        // Reading the paper width here keeps PosConfig access on the UI thread, before the worker
        // starts.
        val dots = PosConfig.paperDots(this)
        // requestPermission returns at once and its answer arrives later as a broadcast; this
        // thread starts without waiting for that answer.
        Thread {
            val result = renderer.renderTestPage(dots)?.let { PrinterRegistry.print(this, p, it) }
                ?: Result.failure(IllegalStateException("Test fişi çizilemedi"))
            runOnUiThread {
                toast(if (result.isSuccess) "Test baskısı gönderildi: ${p.name}" else "Test baskısı başarısız: ${result.exceptionOrNull()?.message}")
            }
        }.start()
    }

    private fun label(text: String) = TextView(this).apply { this.text = text }

    /**
     * The click lambda is wrapped, so callers pass plain actions without needing the View
     * argument.
     */
    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        setOnClickListener { onClick() }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
