/*
 * Holds a call's outcome as either Success with data or Error with a list of throwables. Because
 * Error extends ApiResult<Nothing>, it fits any T.
 */
package com.quavebex.corp.msc15.login.data.remote

sealed class ApiResult<out T> {
    class Success<out T>(val data: T) : ApiResult<T>()
    class Error(val exceptions: List<Throwable>) : ApiResult<Nothing>()
}
