/*
 * Represents one chat message; if not given, the id and timestamp are taken from the current time
 * in milliseconds.
 */
package com.example.kimmy.data.model

data class Message(
    val id: String = System.currentTimeMillis().toString(),
    val text: String,
    val sender: Sender,
    val timestamp: Long = System.currentTimeMillis(),
    val isLoading: Boolean = false
)
