package com.example.kimmy.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The base URLs are read from the system properties kimmy.api.url and kimmy.tts.url on first use.
 */
object RetrofitClient {

    /**
     * Kept only in this field, so a new process starts signed out.
     */
    private var authToken: String? = null

    /**
     * Built once, on first read; a URL property set after that changes nothing.
     */
    val apiService: ApiService by lazy {
        create(System.getProperty("kimmy.api.url", "http://localhost:8000/"), ApiService::class.java)
    }

    val dashScopeApiService: DashScopeApiService by lazy {
        create(System.getProperty("kimmy.tts.url", "https://dashscope.aliyuncs.com/"), DashScopeApiService::class.java)
    }

    fun getAuthToken(): String? = authToken

    /** Keeps the token of a successful sign-in; null signs out. */
    fun setAuthToken(token: String?) {
        authToken = token
    }

    private fun <T> create(baseUrl: String, service: Class<T>): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(service)
}
