/*
 * Forwards a click to the sheet's callback with its scanned text and format, skipped when no
 * callback is set.
 */
package com.quavebex.barscanner

import android.view.View

internal class AcceptClickListener(private val sheet: CodeScannedBottomSheet) : View.OnClickListener {
    override fun onClick(v: View) {
        sheet.callback?.onCodeAccepted(sheet.codeScanned, sheet.format)
    }

}
