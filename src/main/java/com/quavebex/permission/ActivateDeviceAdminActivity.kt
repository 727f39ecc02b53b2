/*
 * Asks the user to grant device admin rights. Tapping the request button finishes at once if admin
 * is already active or a stored boolean preference is true; otherwise it launches the admin
 * request with code 1550. In onActivityResult, RESULT_OK finishes, and any other result logs the
 * code and shows a toast while the screen stays open for another try. Views are found through a
 * lazily created cache keyed by id.
 */
package com.quavebex.permission

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.quavebex.corp.orders.AppComponents
import com.quavebex.corp.orders.ViewIds
import corp.msc.pro.R
import java.util.HashMap

class ActivateDeviceAdminActivity : AppCompatActivity() {

    /**
     * Created on the first lookup; it maps view ids to the result of findViewById, including null
     * results.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1550 is the request code used when opening the device admin screen
        if (1550 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                finish()
            } else {
                AppComponents.dialogs.logMessage(TAG, "onActivityResult.resultCode: $resultCode")
                Toast.makeText(this, getString(R.string.require_grant_admin_permission), Toast.LENGTH_LONG)
                        .show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activate_device_admin)
        (findViewCached(ViewIds.btnRequestPermission) as MaterialButton)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val isDeviceAdminActive = AppComponents.dialogs.isDeviceAdminActive(this@ActivateDeviceAdminActivity)
                        val showManagementMsg = !isDeviceAdminActive && !AppComponents.dialogs.getBooleanPref(this@ActivateDeviceAdminActivity,
                                resources.getString(R.string.KEY_OCULTAR_MNJ_ADMON_DISP))
                        // This reduces to active or preference set. For example, admin inactive
                        // with the preference false requests admin, and a true preference finishes
                        // without asking.
                        if (isDeviceAdminActive || !showManagementMsg) {
                            finish()
                        } else {
                            AppComponents.dialogs.requestDeviceAdmin(this@ActivateDeviceAdminActivity, 1550)
                        }
                    }
                })
    }

    fun findViewCached(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![resId]
        // A stored null looks the same as a missing entry, so an id absent from the layout is
        // searched again on every call.
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }

    companion object {
        private val TAG = ActivateDeviceAdminActivity::class.java.simpleName
    }
}
