package com.quavebex.corp.msc15.login.data

import com.quavebex.corp.msc15.login.data.remote.ApiHandler
import com.quavebex.corp.msc15.login.data.remote.ApiResult
import com.quavebex.corp.msc15.login.data.remote.ProxyApi
import com.quavebex.corp.msc15.login.model.CheckSessionRequest
import com.quavebex.corp.msc15.login.model.CheckSessionResponse
import com.quavebex.corp.msc15.login.model.DeviceSetupResponse
import com.quavebex.corp.msc15.login.model.VerificationKeyData

class ProxyRepository(private val proxyApi: ProxyApi, private val apiHandler: ApiHandler) : ProxyRepositoryContract {

    /**
     * Returns a DeviceSetupResponse or an Error result if the call fails
     */
    override suspend fun redeemVerificationKey(key: VerificationKeyData): ApiResult<DeviceSetupResponse?> = apiHandler.handleApiCall { proxyApi.redeemVerificationKey(key) }

    /**
     * Returns a CheckSessionResponse or an Error result if the call fails
     */
    override suspend fun checkSession(request: CheckSessionRequest): ApiResult<CheckSessionResponse?> = apiHandler.handleApiCall { proxyApi.checkSession(request) }
}
