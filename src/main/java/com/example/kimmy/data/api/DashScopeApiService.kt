/*
 * Declares DashScope's text-to-speech call; the API key is fixed into the Authorization header at
 * build time from BuildConfig, not passed per call.
 */
package com.example.kimmy.data.api

import com.example.kimmy.BuildConfig
import com.example.kimmy.data.model.TtsRequest
import com.example.kimmy.data.model.TtsResponse
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface DashScopeApiService {

    @Headers("Authorization: Bearer " + BuildConfig.TTS_API_KEY)
    @POST("api/v1/services/aigc/multimodal-generation/generation")
    suspend fun textToSpeech(@Body request: TtsRequest): TtsResponse
}
