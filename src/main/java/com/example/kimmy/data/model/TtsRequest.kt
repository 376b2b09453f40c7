/*
 * Builds a text-to-speech request; the model and streaming flag have defaults unless overridden.
 */
package com.example.kimmy.data.model

data class TtsRequest(
    val model: String = "qwen3-tts-flash",
    val input: TtsInput,
    val stream: Boolean = true
)
