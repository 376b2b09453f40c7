/*
 * Holds text-to-speech audio, given as a URL or inline data, with every field nullable.
 */
package com.example.kimmy.data.model

data class TtsAudio(
    val url: String?,
    val data: String?,
    val id: String?,
    val expires_at: Long?
)
