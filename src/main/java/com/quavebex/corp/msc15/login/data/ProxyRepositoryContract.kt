/*
 * Declares the two suspending calls the login flow needs: redeeming a verification key for device
 * setup data, and checking a session. Each returns an ApiResult whose success data may be null.
 */
package com.quavebex.corp.msc15.login.data

import com.quavebex.corp.msc15.login.data.remote.ApiResult
import com.quavebex.corp.msc15.login.model.CheckSessionRequest
import com.quavebex.corp.msc15.login.model.CheckSessionResponse
import com.quavebex.corp.msc15.login.model.DeviceSetupResponse
import com.quavebex.corp.msc15.login.model.VerificationKeyData

interface ProxyRepositoryContract {

    suspend fun redeemVerificationKey(key: VerificationKeyData): ApiResult<DeviceSetupResponse?>

    suspend fun checkSession(request: CheckSessionRequest): ApiResult<CheckSessionResponse?>
}
