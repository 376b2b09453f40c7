package com.example.kimmy.data.model

/**
 * DashScope's answer: output is null when the request failed.
 */
data class TtsResponse(
    val output: TtsOutput?
)
