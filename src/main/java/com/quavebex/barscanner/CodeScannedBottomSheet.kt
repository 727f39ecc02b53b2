/*
 * Shows one scanned code in a bottom sheet and reports the user's choice through ResultCallback.
 * newInstance puts text and format into the arguments bundle; onCreate copies them into the
 * lateinit fields, which onCreateView then reads, so that order is required. Accept goes through
 * AcceptClickListener to onCodeAccepted, while cancel and dismiss call their own callback methods.
 * The callback is null until the host calls setCallback, and until then every report is skipped.
 */
package com.quavebex.barscanner

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import corp.msc.pro.R

class CodeScannedBottomSheet : BottomSheetDialogFragment() {

    internal lateinit var codeScanned: String
    internal lateinit var format: String
    internal var callback: ResultCallback? = null

    companion object Factory {
        fun newInstance(codeScanned: String, format: String) =
            CodeScannedBottomSheet().apply {
                arguments = Bundle().apply {
                    putString("CODE_SCANNED", codeScanned)
                    putString("CODE_SCANNED_FORMAT", format)
                }
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCancel(dialog: DialogInterface) {
        callback?.onSheetCancelled()
    }

    /**
     * A cancel on the dialog also dismisses it, so cancelling reports onSheetCancelled and then
     * onSheetDismissed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super<BottomSheetDialogFragment>.onDismiss(dialog)
        callback?.onSheetDismissed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.code_scanned_bottom_sheet, container, false).apply {
            findViewById<AppCompatTextView>(R.id.tvCodeScanned)!!.text = codeScanned
            findViewById<MaterialButton>(R.id.btnAccept)!!.setOnClickListener(AcceptClickListener(this@CodeScannedBottomSheet))
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or keys become empty strings, so both lateinit fields are always set
        // before onCreateView reads them.
        codeScanned = arguments?.getString("CODE_SCANNED").orEmpty()
        format = arguments?.getString("CODE_SCANNED_FORMAT").orEmpty()
    }

    fun setCallback(callback: ResultCallback) {
        this.callback = callback
    }

    interface ResultCallback {
        fun onCodeAccepted(codeScanned: String, format: String)
        fun onSheetDismissed()
        fun onSheetCancelled()
    }
}
