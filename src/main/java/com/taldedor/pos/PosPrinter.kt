package com.taldedor.pos

/**
 * Ağ / USB / dahili yazıcı modeli.
 */
data class PosPrinter(
    val id: String,
    val name: String,
    val type: String,       // "tcp" | "usb" | diğerleri: dahili yazıcı
    val host: String = "",
    val port: Int = 9100,
    val vid: Int = 0,
    val pid: Int = 0,
) {
    /**
     * Unknown types fall back to the built-in label. VID and PID print as four-digit lowercase
     * hex.
     */
    fun subtitle(): String = when (type) {
        "tcp" -> "Ağ • $host:$port"
        "usb" -> "USB • VID:%04x PID:%04x".format(vid, pid)
        else -> "iMin dahili yazıcı"
    }
}
