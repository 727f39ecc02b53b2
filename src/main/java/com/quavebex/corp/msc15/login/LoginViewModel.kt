/*
 * Drives a login flow built on a verification key typed by the user. The key is validated against
 * LoginValidationRules, connectivity is checked, and the key is encrypted with AES. The proxy
 * repository is then asked whether a session is already active; if not, the key is redeemed, the
 * returned device setup is applied and enterprise data is synced. The UI learns results only
 * through the LiveData and SingleLiveEvent fields: loading brackets each coroutine, errorEvents
 * carries failures, tokenEvent reports an active session and dismissEvent fires after a full sync.
 * Work runs on the main dispatcher except the sync step, which moves to IO.
 */
package com.quavebex.corp.msc15.login

import android.os.Build
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavebex.common.exceptions.BusinessApiException
import com.quavebex.corp.msc15.login.data.ProxyRepositoryContract
import com.quavebex.corp.msc15.login.data.remote.ApiResult
import com.quavebex.corp.msc15.login.model.CheckSessionRequest
import com.quavebex.corp.msc15.login.model.DeviceSetupResponse
import com.quavebex.corp.msc15.login.model.VerificationKeyData
import com.quavebex.corp.msc15.login.interactors.AppSetup
import com.quavebex.corp.msc15.login.interactors.EnterpriseSync
import com.quavebex.corp.orders.AppComponents
import app.connectivity.ConnectivityHelper
import java.nio.charset.Charset
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.core.Logger

class LoginViewModel(
    private val proxyRepository: ProxyRepositoryContract,
    private val funcionesMSCFacade: AppSetup,
    private val webServiceGeneralFacade: EnterpriseSync,
    private val loginErrorsBuilder: ErrorFactory
) : ViewModel() {

    /**
     * Raw user input, read both by the validation rules and by encryptVerificationKey; a null or
     * blank value makes encryption log and return an empty string.
     */
    val verificationKey = MutableLiveData<String>()

    val username = MutableLiveData<String>("")

    val navigationEvent: SingleLiveEvent<Any> = SingleLiveEvent()

    val loading = MutableLiveData<Boolean>()

    val loginOptions = SingleLiveEvent<List<CodeValidationError>>()

    val tokenEvent = SingleLiveEvent<String>()

    val cancelEvent = SingleLiveEvent<Any>()

    val dismissEvent = SingleLiveEvent<Any>()

    val messageEvent = SingleLiveEvent<String>()

    val errorEvents = SingleLiveEvent<List<Throwable>>()

    val resultEvent = SingleLiveEvent<Any>()



    fun login() {
        // reset events
        resultEvent.value = null
        navigationEvent.value = null

        // only the first failing rule is reported
        val liveData = verificationKey
        // LoginValidationRules is invoked as an initializer that fills builder.rules in order. A
        // rule whose validate returns true counts as failed. For example, if only the second rule
        // matches, loginOptions receives a one-element list holding that rule's value and no
        // network call is made.
        val init = LoginValidationRules
        val builder = ValidationBuilder<String?, CodeValidationError>()
        init(builder)
        val validationResult = ArrayList<CodeValidationError>()
        for (rule in builder.rules) {
            if (rule.validate(liveData.value)) {
                validationResult.add(rule.value)
                break
            }
        }

        if (validationResult.isNotEmpty()) {
            loginOptions.value = validationResult
        } else {
            viewModelScope.launch(Dispatchers.Main) {
                loading.value = true
                // When this is false, both login paths stop here with a noInternetError and clear
                // loading.
                val internetIsAvailable = delayBeforeSync()
                if (!internetIsAvailable) {
                    loading.value = false
                    errorEvents.value = listOf(loginErrorsBuilder.noInternetError())
                    return@launch
                }

                val encrypted = encryptVerificationKey()
                val sessionRequestData = CheckSessionRequest(encrypted)
                val apiResult = proxyRepository.checkSession(sessionRequestData)
                // A successful result with an active session ends the flow with tokenEvent
                // carrying the reason. A successful result with an inactive session falls through
                // to requestLogin below.
                when (apiResult) {
                    is ApiResult.Success -> {
                        val sessionObj = apiResult.data
                        if (sessionObj == null) {
                            val error = loginErrorsBuilder.sessionValidationError()
                            Logger.log(error.message)
                            errorEvents.value = listOf(error)
                            loading.value = false
                            return@launch
                        }
                        if (sessionObj.isActiveSession) {
                            tokenEvent.value = sessionObj.reason
                            loading.value = false
                            return@launch
                        }
                    }
                    is ApiResult.Error -> {
                        errorEvents.value = apiResult.exceptions
                        loading.value = false
                        return@launch
                    }
                }
                // Reached only after checkSession succeeded with an inactive session. Because
                // requestLogin suspends through device setup and sync, loading stays true until
                // all of it finishes.
                requestLogin(encrypted)
                loading.value = false
            }
        }
    }

    /**
     * Skips both the validation rules and the session check. Loading is set before launching, and
     * the key goes straight to redemption once connectivity is confirmed.
     */
    fun loginAnyway() {
        loading.value = true
        viewModelScope.launch(Dispatchers.Main) {
            val internetIsAvailable = delayBeforeSync()
            if (!internetIsAvailable) {
                loading.value = false
                errorEvents.value = listOf(loginErrorsBuilder.noInternetError())
                return@launch
            }

            val encrypted = encryptVerificationKey()
            requestLogin(encrypted)
            loading.value = false
        }
    }

    /**
     * Only logs the cancellation; no event is emitted and no state changes.
     */
    fun onLoginCancelled() {
        val cancelledMsg = "User cancel loging with active session"
        Logger.log(cancelledMsg)
    }

    fun resetCancelEvent() {
        cancelEvent.value = null
    }

    /**
     * Rebuilds the key and IV, then encrypts verificationKey. SHA-256 turns the key string into 32
     * bytes, so the cipher runs with a 256-bit AES key. The output is Base64 text, which becomes
     * the payload for both checkSession and redeemVerificationKey.
     */
    private fun encryptVerificationKey(): String {
        // key and IV are stored XOR-masked and decoded here
        val keyCipher = ""
        val keyMask = charArrayOf()
        val keyBuilder = StringBuilder()
        // Each character is XORed with the mask character at index modulo the mask length; with a
        // three-character mask, index 4 uses mask[1].
        for (index in 0 until keyCipher.length) {
            keyBuilder.append((keyCipher[index].toInt() xor keyMask[index % keyMask.size].toInt()).toChar())
        }
        val key = keyBuilder.toString()
        AppComponents.crypto
        val ivCipher = ""
        val ivMask = charArrayOf()
        val ivBuilder = StringBuilder()
        for (index in 0 until ivCipher.length) {
            ivBuilder.append((ivCipher[index].toInt() xor ivMask[index % ivMask.size].toInt()).toChar())
        }
        val iv = ivBuilder.toString()

        val message = verificationKey.value
        if (message.isNullOrBlank()) {
            val error = "Unable to encrypt VerificationKey because is Null or Blank."
            Logger.log(error)
            return ""
        }

        // prepare key using sha-256
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(key.toByteArray(Charset.forName("UTF-8")))
        val keyBytes = digest.digest()
        val aesKey = SecretKeySpec(keyBytes, "AES")
        val data = message.toByteArray(Charset.forName("UTF-8"))
        // AES in CBC mode with PKCS#7 padding
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // copyOf(16) forces the 16-byte block size CBC needs: a longer IV is truncated, and a
        // shorter one is zero-padded (a 10-byte IV gains six zero bytes).
        val iv16 = iv.toByteArray(Charset.forName("UTF-8")).copyOf(16)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            aesKey,
            IvParameterSpec(iv16)
        )
        val encryptedData = cipher.doFinal(data)
        // NO_WRAP keeps the encoded text free of line breaks, so it travels as a single field
        // value.
        return Base64.encodeToString(encryptedData, Base64.NO_WRAP)
    }

    /**
     * Sends the encrypted key together with the device model and brand. A successful result's
     * data, which may be null, goes to handleDeviceSetup; an error publishes its exceptions
     * without attempting setup.
     */
    private suspend fun requestLogin(verificationKey: String) {
        val data = VerificationKeyData(verificationKey, Build.MODEL, Build.BRAND)
        val apiResult = proxyRepository.redeemVerificationKey(data)
        when (apiResult) {
            is ApiResult.Success -> {
                val obj = apiResult.data
                handleDeviceSetup(obj)
            }
            is ApiResult.Error -> {
                errorEvents.value = apiResult.exceptions
            }
        }
    }

    /**
     * The setup calls run in order. A BusinessApiException stops at the failing call, leaves the
     * earlier calls applied, reports the error and skips the sync. A null response is only logged,
     * so no error event reaches the UI.
     */
    private suspend fun handleDeviceSetup(deviceSetupResponse: DeviceSetupResponse?) {
        var configured = false
        if (deviceSetupResponse != null) {
            try {
                funcionesMSCFacade.apply {
                    updateActiveState(true)
                    setActiveLine(true)
                    saveImei(deviceSetupResponse.deviceId)
                    switchServer(deviceSetupResponse.environment)
                    setAmbient(deviceSetupResponse.packageId)
                }
                configured = true
            } catch (error: BusinessApiException) {
                errorEvents.value = listOf(error)
            }
        } else {
            Logger.log("deviceSetupResponse is null")
        }

        if (!configured) { return }

        // dismissEvent fires only after every sync call has succeeded.
        val requestDone = synchronizeAppOk()
        if (requestDone) {
            dismissEvent.value = null
        }
    }

    /**
     * Runs the four syncs on the IO dispatcher in a fixed order. The first BusinessApiException
     * aborts the remaining calls, triggers runStartup, and returns false. postValue is used
     * because this code is off the main thread, where setting value directly is not allowed.
     */
    private suspend fun synchronizeAppOk(): Boolean {
        return coroutineScope {
            withContext(Dispatchers.IO) {
                try {
                    webServiceGeneralFacade.apply {
                        syncUsers()
                        syncEnterprise()
                        syncModulesMenu()
                        syncLabels()
                    }
                    true
                } catch (error: BusinessApiException) {
                    funcionesMSCFacade.runStartup()
                    errorEvents.postValue(listOf(error))
                    false
                }
            }
        }
    }

    private suspend fun delayBeforeSync(): Boolean {
        // Returns the helper's connectivity result unchanged; both login paths depend on it before
        // any encryption or network request.
        return ConnectivityHelper.isInternetAvailable(1500)
    }
}
