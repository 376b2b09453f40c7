/*
 * Lists who wrote a message: the user, the AI, or the system.
 */
package com.example.kimmy.data.model

enum class Sender {
    USER,
    AI,
    SYSTEM
}
