package com.ralterix.android.statistics.network

import com.ralterix.android.statistics.repository.service.AdApiService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The ad server's Retrofit client: Gson converter, OkHttp with AdInterceptor.
 */
object AdHttpClient {
    /**
     * 广告服务器地址; the system property "ad.server.url" replaces it (runs and tests point it at a
     * local server).
     */
    private val BASE_URL: String = System.getProperty("ad.server.url") ?: "https://ad-api.example/"

    val adApiService: AdApiService by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(AdInterceptor())
            .build()
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonFactory.gson))
            .build()
            .create(AdApiService::class.java)
    }
}
