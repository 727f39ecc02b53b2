/*
 * Hosts a data-bound screen that waits on its view model's events stream, and each time a signal
 * arrives it opens LoginActivity and closes itself.
 */
package com.quavebex.corp.msc15.androidqflow

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import com.quavebex.corp.msc15.login.LoginActivity
import com.quavebex.corp.msc15.databinding.AndroidQFlowBinding
import com.quavebex.vmcommons.VMActivity
import corp.msc.pro.R

class AndroidQFlowActivity : VMActivity<AndroidQFlowViewModel,AndroidQFlowBinding>() {
    override val layoutResId: Int = R.layout.act_android_q_flow

    override fun createViewModel(): AndroidQFlowViewModel = AndroidQFlowViewModel()

    override fun onCreate(save: Bundle?) {
        super.onCreate(save)
        observeFlowResult()
    }

    private fun observeFlowResult(){
        // The delivered value is always null and is ignored here; only the arrival of an event
        // matters.
        viewModel.events.observe(this, Observer<Void?> {
            goToLogin()
        })
    }

    private fun goToLogin(){
        startActivity(
            Intent(this,LoginActivity::class.java)
        )
        // Finishing removes this screen from the back stack, so pressing Back from login does not
        // return here.
        finish()
    }
}
