/*
 * Runs a Retrofit call and turns its outcome into ApiResult. A successful response with a body
 * becomes Success carrying the body's data. An empty body, an error response or a thrown exception
 * becomes Error holding BusinessApiException objects or the original throwable. User-facing
 * messages are read from string resources through the given Context.
 */
package com.quavebex.corp.msc15.login.data.remote

import android.content.Context
import com.google.gson.Gson
import com.quavebex.common.exceptions.BusinessApiException
import com.quavebex.corp.msc15.login.model.ApiErrorResponse
import com.quavebex.corp.msc15.login.model.ApiResponse
import corp.msc.pro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class ApiHandler(private val context: Context) {

    suspend fun <T> handleApiCall(call: suspend () -> Response<ApiResponse<T>>): ApiResult<T?> = coroutineScope {
        try {
            val response = withContext(Dispatchers.IO) { call() } // Make the network call on a background thread and return to the caller's context after
            response.toApiResult()
        } catch (exception: Exception) {
            // Any Exception raised inside the try becomes an Error result rather than being
            // rethrown, including a Gson parse failure inside toApiResult.
            handleException(exception)
        }
    }

    private fun <T> Response<ApiResponse<T>>.toApiResult(): ApiResult<T?> = if (isSuccessful) {
        val body = body()
        if (body != null) {
            // The body's data may itself be null, which is why the result type is T?.
            ApiResult.Success(body.data)
        }
        else {
            val userMessage = context.getString(R.string.error_sin_respuesta_api)
            ApiResult.Error(listOf(BusinessApiException(userMessage, "Web service is returning empty body response", "")))
        }
    }
    else {
        // A missing or blank error body gives null here. Otherwise the body is parsed as
        // ApiErrorResponse and its error list is taken.
        val error = errorBody()?.string()?.takeIf { it.isNotBlank() }?.let { Gson().fromJson(it, ApiErrorResponse::class.java).error }
        // Each parsed error entry becomes one BusinessApiException. A parsed empty list stays
        // empty, and only null falls back to the single generic exception.
        val exceptions = error?.map { BusinessApiException(it.userMessage, it.technicalMessage, it.code) as Throwable }
            ?: listOf(BusinessApiException(context.getString(R.string.error_desconocido_server_api), "Web service is returning empty error body response", ""))
        ApiResult.Error(exceptions)
    }

    private fun handleException(throwable: Exception): ApiResult.Error {
        // Host-lookup and timeout failures get localized user messages, with the exception's text
        // as the technical message. Any other exception passes through unchanged.
        val exception = when (throwable) {
            is UnknownHostException -> BusinessApiException(context.getString(R.string.unknown_host_ex_user_message), throwable.toString(), "")
            is SocketTimeoutException -> BusinessApiException(context.getString(R.string.socket_timeout_ex_user_message), throwable.toString(), "")
            else -> throwable
        }
        return ApiResult.Error(listOf(exception))
    }
}
