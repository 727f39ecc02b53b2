package com.quavebex.corp.msc15.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import com.quavebex.corp.msc15.databinding.LoginBinding
import com.quavebex.corp.msc15.login.data.ProxyRepository
import com.quavebex.corp.msc15.login.data.remote.ApiHandler
import com.quavebex.corp.msc15.login.data.remote.ProxyApi
import com.quavebex.corp.msc15.login.data.remote.RetrofitClient
import com.quavebex.corp.msc15.login.extensions.onEditorAction
import com.quavebex.corp.msc15.login.interactors.AppSetup
import com.quavebex.corp.msc15.login.interactors.EnterpriseSync
import com.quavebex.corp.msc15.sessionactive.ActiveSessionNoticeActivity
import com.quavebex.corp.orders.frmSplash
import com.quavebex.vmcommons.VMActivity
import corp.msc.pro.R

/**
 * Device activation by verification key: the key is checked (not blank, 13 characters or more),
 * an active session on another device is confirmed on ActiveSessionNoticeActivity, and once the
 * device is set up and synchronised the app starts again from the splash screen.
 */
class LoginActivity : VMActivity<LoginViewModel, LoginBinding>() {

    override val layoutResId = R.layout.act_login

    override fun createViewModel(): LoginViewModel {
        val factory = LoginViewModelFactory(
            ProxyRepository(RetrofitClient.createService(ProxyApi::class.java), ApiHandler(this)),
            AppSetup(this),
            EnterpriseSync(this),
            ErrorFactory(this)
        )
        return ViewModelProvider(this, factory).get(LoginViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val keyLayout = findViewById<TextInputLayout>(R.id.tilCodigo)!!
        findViewById<EditText>(R.id.txtCodigo)!!.onEditorAction { viewModel.login() }

        viewModel.loginOptions.observe(this, Observer<List<CodeValidationError>?> { errors ->
            keyLayout.error = when (errors?.firstOrNull()) {
                CodeValidationError.CODE_EMPTY -> getString(R.string.login_codigo_vacio)
                CodeValidationError.CODE_INVALID_LENGTH -> getString(R.string.login_codigo_corto)
                null -> null
            }
        })
        viewModel.errorEvents.observe(this, Observer<List<Throwable>?> { errors ->
            keyLayout.error = null
            errors?.forEach { error ->
                Toast.makeText(this, error.message ?: error.toString(), Toast.LENGTH_LONG).show()
            }
        })
        viewModel.tokenEvent.observe(this, Observer<String?> {
            keyLayout.error = null
            startActivityForResult(Intent(this, ActiveSessionNoticeActivity::class.java), REQUEST_ACTIVE_SESSION)
        })
        viewModel.dismissEvent.observe(this, Observer<Any?> {
            val intent = Intent(this, frmSplash::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ACTIVE_SESSION) {
            // OK takes the session over on this device; anything else keeps the other one.
            if (resultCode == Activity.RESULT_OK) {
                viewModel.loginAnyway()
            } else {
                viewModel.onLoginCancelled()
            }
        }
    }

    companion object {
        private const val REQUEST_ACTIVE_SESSION = 1
    }
}
