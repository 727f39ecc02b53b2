/*
 * One Gson error entry: code, user message, and technical message from techMessage.
 */
package com.quavebex.corp.msc15.login.model

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    @SerializedName("code")
    val code: String?,
    @SerializedName("userMessage")
    val userMessage: String?,
    @SerializedName("techMessage")
    val technicalMessage: String?
)
