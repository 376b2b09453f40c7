package com.example.kimmy.data.model

// ===== Text To Speech =====

data class TtsInput(
    val text: String,
    val voice: String = "Kiki",
    val language_type: String = "Auto"
)
