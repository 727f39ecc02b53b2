package com.quavebex.corp.msc15.login

import android.content.Context
import com.quavebex.common.exceptions.BusinessApiException
import corp.msc.pro.R

/**
 * Builds the errors the login flow reports to the user, with their texts from the resources.
 */
class ErrorFactory(private val context: Context) {

    fun noInternetError(): BusinessApiException =
        BusinessApiException(context.getString(R.string.login_sin_internet), "No internet connection", "N/A")

    /**
     * The active-session check answered without data.
     */
    fun sessionValidationError(): BusinessApiException =
        BusinessApiException(context.getString(R.string.login_error_sesion), "Session check returned no data", "N/A")
}
