/*
 * Gson request body carrying one nullable verificationKey for session checks.
 */
package com.quavebex.corp.msc15.login.model

import com.google.gson.annotations.SerializedName

data class CheckSessionRequest(
    @SerializedName("verificationKey")
    val verificationKey: String?
)
