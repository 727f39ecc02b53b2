/*
 * Gson model whose JSON errors array becomes a nullable ErrorResponse list.
 */
package com.quavebex.corp.msc15.login.model

import com.google.gson.annotations.SerializedName

data class ApiErrorResponse(
    @SerializedName("errors")
    val error: List<ErrorResponse>?
)
