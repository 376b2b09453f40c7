/*
 * Wraps both Retrofit services so that each call returns a Result instead of throwing, and callers
 * branch on success or failure and show the failure's message. It adds the "Bearer " prefix to the
 * token the caller passes and shapes request bodies as maps. Coroutine cancellation is rethrown
 * rather than turned into a failure, so a cancelled scope still stops.
 */
package com.example.kimmy.data.repository

import com.example.kimmy.data.api.ApiService
import com.example.kimmy.data.api.DashScopeApiService
import com.example.kimmy.data.model.TtsInput
import com.example.kimmy.data.model.TtsRequest
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import retrofit2.HttpException

class KimmyRepository(
    private val apiService: ApiService,
    private val dashScopeApiService: DashScopeApiService
) {

    suspend fun login(username: String, password: String) =
        call { apiService.login(mapOf("username" to username, "password" to password)) }

    suspend fun getConversations(token: String, userId: Int) =
        call { apiService.getConversations(bearer(token), userId) }

    suspend fun createConversation(token: String, userId: Int) =
        call { apiService.createConversation(bearer(token), mapOf("user_id" to userId)) }

    suspend fun getMessages(token: String, conversationId: Int) =
        call { apiService.getMessages(bearer(token), conversationId) }

    suspend fun sendMessage(token: String, conversationId: Int, text: String) =
        call { apiService.sendMessage(bearer(token), conversationId, mapOf("content" to text)) }

    /**
     * Succeeds only with the audio URL; an answer with no output or no audio throws
     * IllegalStateException, which call turns into a failure.
     */
    suspend fun textToSpeechUrl(text: String): Result<String> = call {
        dashScopeApiService.textToSpeech(TtsRequest(input = TtsInput(text), stream = false)).output?.audio?.url
            ?: throw IllegalStateException("No audio URL in the TTS answer")
    }

    private fun bearer(token: String) = "Bearer $token"

    /**
     * A refused call becomes a failure whose message is the server's reason ("error", or DashScope's "message").
     */
    private suspend fun <T> call(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        // This catch must come before the Exception catch below, because CancellationException is
        // an Exception and would otherwise be swallowed as a failure.
        throw e
    } catch (e: HttpException) {
        // The error body is read once as text; a missing body gives an empty string.
        val body = e.response()?.errorBody()?.string().orEmpty()
        // Example: {"error":"Wrong password"} gives "Wrong password". {"message":"Requests
        // throttled"} has no error key, so it falls back to message. An empty or non-JSON body
        // makes JSONObject throw, which gives null.
        val reason = runCatching { JSONObject(body).let { it.optString("error", it.optString("message")) } }.getOrNull()
        // An empty or missing reason falls back to the status, e.g. "HTTP 500".
        Result.failure(Exception(reason?.ifEmpty { null } ?: "HTTP ${e.code()}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
