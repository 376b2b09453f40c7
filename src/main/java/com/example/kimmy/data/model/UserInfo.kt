/*
 * The signed-in user from the login answer; its id scopes conversation calls.
 */
package com.example.kimmy.data.model

data class UserInfo(
    val id: Int,
    val username: String
)
