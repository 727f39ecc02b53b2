package com.quavebex.barscanner.viewfinders

import android.content.Context
import android.graphics.Color
import me.dm7.barcodescanner.core.ViewFinderView

/** Frame of the QR tab: a square, as QR and other 2D codes are. */
class QRCodeViewFinder(context: Context) : ViewFinderView(context) {
    init {
        setSquareViewFinder(true)
        setBorderColor(Color.WHITE)
        setBorderCornerRounded(true)
        setBorderCornerRadius(16)
        setLaserEnabled(false)
    }
}
