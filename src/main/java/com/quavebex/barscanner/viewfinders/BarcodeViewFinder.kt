package com.quavebex.barscanner.viewfinders

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import me.dm7.barcodescanner.core.ViewFinderView

/** Frame of the barcodes tab: a wide, low band across the view, the shape of 1D barcodes. */
class BarcodeViewFinder(context: Context) : ViewFinderView(context) {
    private var bandRect: Rect? = null

    init {
        setBorderColor(Color.WHITE)
        setLaserEnabled(true)
    }

    @Synchronized
    override fun updateFramingRect() {
        super.updateFramingRect()
        val width = (getWidth() * 0.85f).toInt()
        val height = (width * 0.4f).toInt().coerceAtMost((getHeight() * 0.5f).toInt())
        val left = (getWidth() - width) / 2
        val top = (getHeight() - height) / 2
        bandRect = Rect(left, top, left + width, top + height)
    }

    override fun getFramingRect(): Rect? = bandRect ?: super.getFramingRect()
}
