/*
 * Hosts a camera scanner and returns an accepted code and its format name to the caller as an
 * activity result. Three tabs carry a type tag, and selecting one makes TabSelectionListener call
 * setupScannerFor, which discards the current ZXingScannerView and builds a new one with matching
 * formats and viewfinder. Because scannerView is replaced on each tab change, onPause and onResume
 * always act on the latest instance. A decoded result opens CodeScannedBottomSheet; the activity,
 * attached as its callback in onAttachFragment, re-registers as result handler when the sheet
 * closes, or finishes with RESULT_OK on accept.
 */
package com.quavebex.barscanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.quavebex.barscanner.CodeScannedBottomSheet.ResultCallback
import com.quavebex.barscanner.viewfinders.AllCodesViewfinder
import com.quavebex.barscanner.viewfinders.BarcodeViewFinder
import com.quavebex.barscanner.viewfinders.QRCodeViewFinder
import corp.msc.pro.R
import me.dm7.barcodescanner.core.ViewFinderView
import me.dm7.barcodescanner.zxing.ZXingScannerView

class BarScannerActivity : AppCompatActivity(), ZXingScannerView.ResultHandler, ResultCallback {
    /**
     * Assigned in onCreate and reassigned by setupScannerFor, so it must not be cached elsewhere.
     */
    private lateinit var scannerView: ZXingScannerView

    companion object {
        /**
         * Exposes the private createViewFinder so the anonymous scanner view in onCreate can get a
         * viewfinder for a tag.
         */
        fun createViewFinderFor(activity: BarScannerActivity, type: String): ViewFinderView {
            return activity.createViewFinder(type)
        }

        // Replaces the current scanner view with one limited to the formats of the given type
        fun setupScannerFor(activity: BarScannerActivity, type: String) {
            // Built before the view so the anonymous subclass below can hand back this same
            // instance from createViewFinderView.
            val viewFinder = activity.createViewFinder(type)
            // "QR_CODE" yields 5 two-dimensional or stacked formats and "BARCODE" 11 linear ones;
            // any other tag, including "ALL_CODES", uses every format the library supports.
            val formats = when (type) {
                "QR_CODE" -> listOf(
                    BarcodeFormat.QR_CODE,
                    BarcodeFormat.DATA_MATRIX,
                    BarcodeFormat.PDF_417,
                    BarcodeFormat.AZTEC,
                    BarcodeFormat.RSS_EXPANDED,
                )
                "BARCODE" -> listOf(
                    BarcodeFormat.EAN_8,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.UPC_EAN_EXTENSION,
                    BarcodeFormat.UPC_E,
                    BarcodeFormat.UPC_A,
                    BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF,
                    BarcodeFormat.CODE_93,
                    BarcodeFormat.CODABAR,
                    BarcodeFormat.RSS_14,
                )
                else -> ZXingScannerView.ALL_FORMATS
            }
            val container = activity.findViewById<FrameLayout>(R.id.scannerContainer)!!
            container.removeAllViews()
            // The old view's camera is stopped before the new view calls startCamera, so the two
            // never hold the camera at once.
            activity.scannerView.stopCamera()
            activity.scannerView = object : ZXingScannerView(activity) {
                override fun createViewFinderView(context: Context?): ViewFinderView {
                    return viewFinder
                }
            }
            activity.scannerView.apply {
                setFormats(formats)
                setResultHandler(activity)
            }
            container.addView(activity.scannerView)
            // Started here because onResume only starts whichever view existed when the activity
            // resumed.
            activity.scannerView.startCamera()
        }
    }

    /**
     * Unknown tags fall back to the all-codes viewfinder, matching the ALL_FORMATS fallback in
     * setupScannerFor.
     */
    private fun createViewFinder(type: String): ViewFinderView {
        return when (type) {
            "QR_CODE" -> QRCodeViewFinder(this)
            "BARCODE" -> BarcodeViewFinder(this)
            "ALL_CODES" -> AllCodesViewfinder(this)
            else -> AllCodesViewfinder(this)
        }
    }

    /**
     * Re-registering the handler lets a later decoded frame reach handleResult again after the
     * sheet closes.
     */
    override fun onSheetDismissed() {
        scannerView.setResultHandler(this)
    }

    override fun onSheetCancelled() {
        scannerView.setResultHandler(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_bar_scanner)
        findViewById<MaterialToolbar>(R.id.toolbar)!!.also {
            it.title = getString(R.string.scan_code)
            setSupportActionBar(it)
        }

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // Each tab's tag, set in createTab, must match a type handled by setupScannerFor and
        // createViewFinder.
        val qrCodeTab = createTab(
            R.drawable.ic_qr_code,
            R.string.qr,
            "QR_CODE"
        )

        val allCodesTab = createTab(
            R.drawable.ic_all_codes,
            R.string.all,
            "ALL_CODES"
        )

        val barcodeTab = createTab(
            R.drawable.ic_barcode,
            R.string.bar,
            "BARCODE"
        )

        findViewById<TabLayout>(R.id.tlBarcodesMenu)!!.addTab(qrCodeTab)
        findViewById<TabLayout>(R.id.tlBarcodesMenu)!!.addTab(allCodesTab)
        findViewById<TabLayout>(R.id.tlBarcodesMenu)!!.addTab(barcodeTab)
        // Selected before the listener is added, so this selection does not rebuild the scanner;
        // the initial view below is built for "ALL_CODES" directly.
        allCodesTab.select()
        findViewById<TabLayout>(R.id.tlBarcodesMenu)!!.setSelectedTabIndicator(null)
        findViewById<TabLayout>(R.id.tlBarcodesMenu)!!.addOnTabSelectedListener(
            TabSelectionListener(this)
        )

        // No setFormats call here, so the initial view keeps the library's default format list.
        scannerView = object : ZXingScannerView(this) {
            override fun createViewFinderView(context: Context?): ViewFinderView {
                return createViewFinderFor(this@BarScannerActivity, "ALL_CODES")
            }
        }.apply {
            setResultHandler(this@BarScannerActivity)
        }
        // The camera is not started here; onResume starts it once the activity is visible.
        findViewById<FrameLayout>(R.id.scannerContainer)!!.addView(scannerView)
    }

    override fun onPause() {
        super.onPause()
        scannerView.stopCamera()
    }

    override fun onResume() {
        super.onResume()
        scannerView.setResultHandler(this)
        scannerView.startCamera()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * Reattaches the callback to any sheet being attached, including one restored by the fragment
     * manager, since the sheet keeps it only in a plain field.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if(fragment is CodeScannedBottomSheet){
            fragment.setCallback(this)
        }
    }

    /**
     * The format is passed as the enum name string, so onCodeAccepted receives it in that form.
     */
    override fun handleResult(result: Result) {
        val codeScanned = result.text
        val format = result.barcodeFormat.name
        CodeScannedBottomSheet.newInstance(codeScanned, format).show(supportFragmentManager, "CodeScannedBottomSheet")
    }

    override fun onCodeAccepted(codeScanned: String, format: String) {
        val resultIntent = Intent()
        // These extra keys are the same strings the sheet uses for its arguments bundle.
        resultIntent.putExtra("CODE_SCANNED", codeScanned)
        resultIntent.putExtra("CODE_SCANNED_FORMAT", format)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    // The tab's tag carries the code type used to set up the scanner
    private fun createTab(iconRes: Int, tittleRes: Int, formatTag: String): TabLayout.Tab {
        // newTab sets the tab's parent, so the requireNotNull checks below pass for tabs made
        // here.
        val tab = findViewById<TabLayout>(R.id.tlBarcodesMenu)!!.newTab()
        tab.icon = AppCompatResources.getDrawable(
            requireNotNull(tab.parent) { "Tab not attached to a TabLayout" }.context,
            iconRes
        )
        tab.text = requireNotNull(tab.parent) { "Tab not attached to a TabLayout" }.resources.getText(tittleRes)
        tab.tag = formatTag
        return tab
    }
}
