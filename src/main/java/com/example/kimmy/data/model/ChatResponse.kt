/*
 * Holds one chat exchange's user and assistant messages plus the conversation title.
 */
package com.example.kimmy.data.model

data class ChatResponse(
    val user_message: MessageInfo,
    val assistant_message: MessageInfo,
    val conversation_title: String
)
