package com.example.kimmy.data.model

// ===== Chat =====

data class MessageInfo(
    val id: Int,
    val role: String,
    val content: String,
    val created_at: String
)
