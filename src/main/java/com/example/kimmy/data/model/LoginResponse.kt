package com.example.kimmy.data.model

// ===== Auth =====

data class LoginResponse(
    val token: String,
    val user: UserInfo
)
