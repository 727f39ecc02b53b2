/*
 * Generic Gson wrapper whose JSON data field holds a nullable payload.
 */
package com.quavebex.corp.msc15.login.model

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("data")
    val data: T?
)
