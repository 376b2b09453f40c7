/*
 * Wraps the nullable text-to-speech audio together with its nullable finish reason.
 */
package com.example.kimmy.data.model

data class TtsOutput(
    val audio: TtsAudio?,
    val finish_reason: String?
)
