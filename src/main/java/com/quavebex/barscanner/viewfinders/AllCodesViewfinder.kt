package com.quavebex.barscanner.viewfinders

import android.content.Context
import android.graphics.Color
import me.dm7.barcodescanner.core.ViewFinderView

/** Frame of the "all codes" tab: the library's default frame with rounded corners. */
class AllCodesViewfinder(context: Context) : ViewFinderView(context) {
    init {
        setBorderColor(Color.WHITE)
        setBorderCornerRounded(true)
        setBorderCornerRadius(16)
        setLaserEnabled(true)
    }
}
