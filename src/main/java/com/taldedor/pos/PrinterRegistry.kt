/*
 * Stores printer entries as one JSON array string in private SharedPreferences, together with the
 * ids picked for the receipt and kitchen roles. Every read goes through all(), which parses the
 * stored string again. add and remove rewrite the whole list through save, then adjust the role
 * ids. forRole turns a role into an entry, and print sends the bitmap to the driver chosen by the
 * entry's type.
 */
package com.taldedor.pos

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import org.json.JSONArray
import org.json.JSONObject

/** Kayıtlı yazıcılar (SharedPreferences). */
object PrinterRegistry {
    private const val PREFS = "taldedor_pos_printers"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun all(ctx: Context): List<PosPrinter> {
        // A missing key or a null value is read as an empty array.
        val raw = prefs(ctx).getString("printers", "[]") ?: "[]"
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                // Missing fields take defaults: type "tcp", port 9100, and vid and pid 0. Entries
                // with an empty id are dropped by the filter below.
                PosPrinter(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    type = o.optString("type", "tcp"),
                    host = o.optString("host"),
                    port = o.optInt("port", 9100),
                    vid = o.optInt("vid", 0),
                    pid = o.optInt("pid", 0),
                )
            }.filter { it.id.isNotEmpty() }
        } catch (e: Exception) {
            // If the stored string cannot be parsed, the result is no printers rather than an
            // exception.
            emptyList()
        }
    }

    fun add(ctx: Context, p: PosPrinter) {
        // An entry with the same id is replaced, and the new one goes at the end.
        val list = all(ctx).filterNot { it.id == p.id } + p
        save(ctx, list)
        // The first printer added becomes the receipt printer when none is set.
        if (receiptId(ctx).isEmpty()) setReceiptId(ctx, p.id)
    }

    fun remove(ctx: Context, id: String) {
        save(ctx, all(ctx).filterNot { it.id == id })
        // Clearing the kitchen id makes forRole fall back to the receipt printer.
        if (receiptId(ctx) == id) setReceiptId(ctx, "")
        if (kitchenId(ctx) == id) setKitchenId(ctx, "")
    }

    private fun save(ctx: Context, list: List<PosPrinter>) {
        val a = JSONArray()
        for (p in list) a.put(
            JSONObject().put("id", p.id).put("name", p.name).put("type", p.type)
                .put("host", p.host).put("port", p.port).put("vid", p.vid).put("pid", p.pid)
        )
        prefs(ctx).edit().putString("printers", a.toString()).apply()
    }

    fun receiptId(ctx: Context): String = prefs(ctx).getString("receipt_id", "") ?: ""
    fun setReceiptId(ctx: Context, id: String) = prefs(ctx).edit().putString("receipt_id", id).apply()
    fun kitchenId(ctx: Context): String = prefs(ctx).getString("kitchen_id", "") ?: ""
    fun setKitchenId(ctx: Context, id: String) = prefs(ctx).edit().putString("kitchen_id", id).apply()

    /** Role'e göre yazıcı; mutfak atanmamışsa fiş yazıcısı, atanan bulunamazsa ilk yazıcı döner. */
    fun forRole(ctx: Context, kitchen: Boolean): PosPrinter? {
        val list = all(ctx)
        // Example: kitchen unset and receipt "pA" looks up "pA". If "pA" is missing, the first
        // entry is used, and an empty list gives null.
        val wantId = if (kitchen) kitchenId(ctx).ifEmpty { receiptId(ctx) } else receiptId(ctx)
        return list.find { it.id == wantId } ?: list.firstOrNull()
    }

    /**
     * Unknown type strings return a failure instead of throwing.
     */
    fun print(ctx: Context, p: PosPrinter, bmp: Bitmap): Result<Unit> = when (p.type) {
        "usb" -> UsbPrinter.printBitmap(ctx, p.vid, p.pid, bmp)
        "imin" -> IminPrinter.printBitmap(ctx, bmp)
        "tcp" -> TcpPrinter.printBitmap(p.host, p.port, bmp)
        else -> Result.failure(IllegalStateException("Bilinmeyen yazıcı tipi: ${p.type}"))
    }

    /**
     * Two calls in the same millisecond produce the same id, so add would replace the earlier
     * entry.
     */
    fun newId(): String = "p" + System.currentTimeMillis().toString(36)
}
