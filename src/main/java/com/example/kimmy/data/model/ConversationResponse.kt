package com.example.kimmy.data.model

// ===== Conversations =====

data class ConversationResponse(
    val id: Int,
    val title: String,
    val mentor_enabled: Boolean,
    val created_at: String
)
