/*
 * Gson device setup response: nullable device id, environment number and package id.
 */
package com.quavebex.corp.msc15.login.model

import com.google.gson.annotations.SerializedName

data class DeviceSetupResponse(
    @SerializedName("deviceId")
    val deviceId: String?,
    @SerializedName("environment")
    val environment: Int?,
    @SerializedName("packageId")
    val packageId: Int?
)
