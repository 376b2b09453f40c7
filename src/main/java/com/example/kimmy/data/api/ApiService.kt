/*
 * Declares the Kimmy server's REST calls for Retrofit: sign-in, then listing and creating a user's
 * conversations and reading or posting messages in one. Every call but login takes the whole
 * Authorization header value, which KimmyRepository builds as "Bearer " plus the token. Request
 * bodies are plain maps that the Gson converter writes as JSON objects.
 */
package com.example.kimmy.data.api

import com.example.kimmy.data.model.ChatResponse
import com.example.kimmy.data.model.ConversationResponse
import com.example.kimmy.data.model.LoginResponse
import com.example.kimmy.data.model.MessageInfo
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @POST("auth/login")
    suspend fun login(@Body body: Map<String, String>): LoginResponse

    /**
     * user_id goes in the query string here, but in the JSON body when creating a conversation.
     */
    @GET("conversations")
    suspend fun getConversations(
        @Header("Authorization") authorization: String,
        @Query("user_id") userId: Int
    ): List<ConversationResponse>

    @POST("conversations")
    suspend fun createConversation(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, Int>
    ): ConversationResponse

    @GET("conversations/{id}/messages")
    suspend fun getMessages(
        @Header("Authorization") authorization: String,
        @Path("id") conversationId: Int
    ): List<MessageInfo>

    @POST("conversations/{id}/messages")
    suspend fun sendMessage(
        @Header("Authorization") authorization: String,
        @Path("id") conversationId: Int,
        @Body body: Map<String, String>
    ): ChatResponse
}
