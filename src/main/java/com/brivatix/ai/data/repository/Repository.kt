/*
 * Builds one shared Retrofit instance on first use and exposes the ApiService created from it,
 * using lenient Gson parsing and 60 second connect, read and write timeouts.
 */
package com.brivatix.ai.data.repository

import com.google.gson.GsonBuilder
import com.brivatix.ai.data.remote.ApiService
import com.brivatix.ai.utils.TlsCompat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Repository {

    private val retrofitInstance: Retrofit by lazy {
        val gson = GsonBuilder()
            .setLenient()
            .create()

        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .sslSocketFactory(
                TlsCompat.socketFactory,
                TlsCompat.trustManager,
            )
            .build()

        Retrofit.Builder()
            .baseUrl(System.getProperty("brivatix.api.url") ?: "https://api.display-backend.example/v1/")
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()
    }

    /**
     * Lazy, so the Retrofit instance is only built when the service is first requested.
     */
    val apiService: ApiService by lazy {
        retrofitInstance.create(ApiService::class.java)
    }
}
