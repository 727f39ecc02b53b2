/*
 * Holds one Retrofit instance, built on first access to the object. Its OkHttp client adds the
 * session header and takes its timeouts (in seconds) and base URL from SessionConfig.
 * createService returns implementations of interfaces such as ProxyApi.
 */
package com.quavebex.corp.msc15.login.data.remote

import com.quavebex.corp.msc15.login.SessionConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {

    private val retrofit = Retrofit.Builder()
        .client(with(OkHttpClient.Builder()) {
            addInterceptor(SessionHeaderInterceptor())
            readTimeout(SessionConfig.instance.readTimeOut, TimeUnit.SECONDS)
            connectTimeout(SessionConfig.instance.connectTimeOut, TimeUnit.SECONDS)
            writeTimeout(SessionConfig.instance.writeTimeOut, TimeUnit.SECONDS)
            build()
        })
        .baseUrl(SessionConfig.getBaseUrl())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun <S> createService(serviceClass: Class<S>): S = retrofit.create(serviceClass)
}
