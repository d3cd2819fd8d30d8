package com.taldedor.pos

import android.content.Context

object PosConfig {
    private const val PREFS = "taldedor_pos_config"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Ana sistemin adresi; ayarlardan değiştirilebilir, her zaman "/" ile biter. */
    fun baseUrl(ctx: Context): String {
        var u = (prefs(ctx).getString("base_url", null)?.trim()).orEmpty()
        if (u.isEmpty()) u = "https://pos-backend.example/"
        // The trailing slash lets startUrl append its path directly.
        if (!u.endsWith("/")) u += "/"
        return u
    }

    fun setBaseUrl(ctx: Context, v: String) {
        prefs(ctx).edit().putString("base_url", v.trim()).apply()
    }

    fun startUrl(ctx: Context): String = baseUrl(ctx) + "logintr.php"

    /**
     * Masaüstü simülasyonu hedef genişliği (px).
     *   0    → Otomatik
     *   >0   → Sabit genişlik (en fazla 3840)
     */
    fun desktopWidth(ctx: Context): Int {
        val p = prefs(ctx)
        // Tek seferlik migrasyon: kayıtlı 1280 değeri bir kez 0'a (otomatik) çevrilir.
        if (!p.getBoolean("dw_migrated", false)) {
            val cur = p.getInt("desktop_width", 0)
            val ed = p.edit().putBoolean("dw_migrated", true)
            // Only an exact 1280 is reset. The flag is written in the same edit, so this runs once
            // and other values survive.
            if (cur == 1280) ed.putInt("desktop_width", 0)
            ed.apply()
        }
        return p.getInt("desktop_width", 0)
    }
    fun setDesktopWidth(ctx: Context, w: Int) {
        // Negative widths become 0 (automatic), and anything above 3840 is stored as 3840.
        prefs(ctx).edit().putInt("desktop_width", w.coerceIn(0, 3840)).apply()
    }

    /**
     * Müşteri ikinci ekranı (sunum ekranı) açık mı? Varsayılan: açık.
     */
    fun customerDisplayEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("customer_display", true)
    fun setCustomerDisplayEnabled(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("customer_display", v).apply()
    }

    /** Kâğıt genişliğine göre termal piksel genişliği. */
    fun paperDots(ctx: Context): Int = if (paperMm(ctx) == 58) 384 else 576

    /** Kâğıt genişliği (mm). Varsayılan 80. */
    fun paperMm(ctx: Context): Int {
        return prefs(ctx).getInt("paper_mm", 80)
    }
    fun setPaperMm(ctx: Context, mm: Int) {
        prefs(ctx).edit().putInt("paper_mm", mm).apply()
    }

    /**
     * "host" veya "host:port" girdisini ayrıştırır; port verilmemişse varsayılan 9100.
     * Port geçersizse (1..65535 dışında ya da sayı değilse) kırpılmış girdinin tamamı host,
     * port 9100 olur. Başı/sonu boşluk kırpılır.
     */
    fun parseHostPort(s: String): Pair<String, Int> {
        val trimmed = s.trim()
        val colon = trimmed.lastIndexOf(':')
        // No colon, a leading colon or a trailing colon leaves no usable port, so "printer:" stays
        // whole with 9100.
        if (colon <= 0 || colon >= trimmed.length - 1) return trimmed to 9100
        val port = trimmed.substring(colon + 1).toIntOrNull()
        if (port == null || port !in 1..65535) return trimmed to 9100
        return trimmed.substring(0, colon) to port
    }
}
