/*
 * Gson session-check response; isActiveSession reads a missing or null activeSession as false.
 */
package com.quavebex.corp.msc15.login.model

import com.google.gson.annotations.SerializedName

data class CheckSessionResponse(
    @SerializedName("activeSession")
    private val activeSession: Boolean?,
    @SerializedName("reason")
    val reason: String?
) {
    val isActiveSession get() = activeSession == true
}
