/*
 * Gson model pairing a verification key with device model and brand, all nullable.
 */
package com.quavebex.corp.msc15.login.model

import com.google.gson.annotations.SerializedName

data class VerificationKeyData(
    @SerializedName("verificationKey")
    val verificationKey: String?,
    @SerializedName("model")
    val model: String?,
    @SerializedName("brand")
    val brand: String?
)
