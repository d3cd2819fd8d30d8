// STAND-IN: the iMin printer SDK (V2, com.imin.printer.PrinterHelper), which cannot be
// had here. Only what IminPrinter calls by reflection; it keeps what it was given, as
// the built-in printer would print it.
package com.imin.printer

import android.content.Context
import android.graphics.Bitmap

class PrinterHelper private constructor() {
    var context: Context? = null
    val bitmaps = ArrayList<Bitmap>()
    val feeds = ArrayList<Int>()
    var cuts = 0

    fun initPrinterService(ctx: Context) {
        context = ctx
    }

    fun printSingleBitmap(bmp: Bitmap) {
        bitmaps.add(bmp)
    }

    fun printAndFeedPaper(dots: Int) {
        feeds.add(dots)
    }

    fun partialCut() {
        cuts++
    }

    companion object {
        private val instance = PrinterHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
