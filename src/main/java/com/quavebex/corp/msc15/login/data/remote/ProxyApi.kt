/*
 * Retrofit interface for two POST endpoints. Each sends its argument as the request body through
 * the Gson converter and returns the raw Response wrapping ApiResponse, so ApiHandler can inspect
 * the status and error body itself.
 */
package com.quavebex.corp.msc15.login.data.remote

import com.quavebex.corp.msc15.login.model.ApiResponse
import com.quavebex.corp.msc15.login.model.CheckSessionRequest
import com.quavebex.corp.msc15.login.model.CheckSessionResponse
import com.quavebex.corp.msc15.login.model.DeviceSetupResponse
import com.quavebex.corp.msc15.login.model.VerificationKeyData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ProxyApi {

    @POST("employee/auth/verification_key")
    suspend fun redeemVerificationKey(@Body key: VerificationKeyData): Response<ApiResponse<DeviceSetupResponse>>

    @POST("employee/auth/session")
    suspend fun checkSession(@Body request: CheckSessionRequest): Response<ApiResponse<CheckSessionResponse>>
}
