/*
 * Adds an x-key header to each outgoing request, built from the API_KEY in SessionConfig
 * credentials and then uppercased, and continues the chain with the rebuilt request.
 */
package com.quavebex.corp.msc15.login.data.remote

import com.quavebex.corp.msc15.login.SessionConfig
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain

class SessionHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val realChain = chain as RealInterceptorChain
        val request = realChain.request()

        // Decode the XOR-obfuscated API key sent in the "x-key" header
        val input = SessionConfig.credentials.API_KEY
        val key = charArrayOf()
        val output = StringBuilder()
        for (i in input.indices) {
            output.append((input[i].toInt() xor key[i % key.size].toInt()).toChar())
        }
        val apiKey = output.toString().uppercase()

        // Requests are immutable, so a copy is built, and header replaces any x-key value the
        // request already had.
        val builder = request.newBuilder()
        builder.header("x-key", apiKey)
        return realChain.proceed(builder.build())
    }
}
