/*
 * Stand-in for the Kimmy server and for DashScope's text-to-speech, neither of which can be had here: okhttp's
 * MockWebServer with a Dispatcher that serves both APIs from memory, compiled with the tests.
 * No LLM can be had either: the assistant's reply is computed from the user's message.
 * The TTS answer's URL points back at this server, which serves a WAV tone whose length follows the text.
 */
package com.example.kimmy.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class KimmyStubServer : Dispatcher() {

    private class Conversation(val id: Int, val userId: Int, var title: String, val createdAt: String) {
        val messages = mutableListOf<Map<String, Any>>()
    }

    private val gson = Gson()
    private val users = mutableMapOf<String, Pair<Int, String>>()
    private val tokens = mutableMapOf<String, Int>()
    private val conversations = mutableListOf<Conversation>()
    private val audio = mutableListOf<ByteArray>()
    private var messageCount = 0

    val server = MockWebServer().also {
        it.dispatcher = this
        it.start()
    }

    companion object {
        /** One server for the run, set in the settings that RetrofitClient reads before it is first used. */
        val shared by lazy {
            KimmyStubServer().apply {
                System.setProperty("kimmy.api.url", server.url("/").toString())
                System.setProperty("kimmy.tts.url", server.url("/").toString())
            }
        }
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val body = request.body.clone().readUtf8()
        val json = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        val segments = url.pathSegments
        when {
            segments[0] == "audio" -> return audio.getOrNull(segments[1].removeSuffix(".wav").toInt())
                ?.let { MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(it)) }
                ?: reply(404, mapOf("error" to "No such audio"))
            url.encodedPath == "/api/v1/services/aigc/multimodal-generation/generation" -> return speech(request, json)
            url.encodedPath == "/auth/login" -> return login(json)
        }
        val userId = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")]
            ?: return reply(401, mapOf("error" to "Invalid or missing token"))
        if (url.encodedPath == "/conversations") {
            if (request.method == "GET") return reply(200, conversations.filter { it.userId == userId }.map(::describe))
            val conversation = Conversation(conversations.size + 1, userId, "New Conversation", now())
            conversations += conversation
            return reply(200, describe(conversation))
        }
        val conversation = conversations.find { segments.size == 3 && "${it.id}" == segments[1] && it.userId == userId }
            ?: return reply(404, mapOf("error" to "Conversation not found"))
        if (request.method == "GET") return reply(200, conversation.messages)
        val content = json.get("content")?.asString.orEmpty()
        if (conversation.messages.isEmpty()) conversation.title = content.take(30)
        val userMessage = message("user", content)
        val words = content.split(Regex("\\s+")).count { it.isNotEmpty() }
        val assistantMessage = message("assistant", "You said: $content That is $words words and ${content.length} characters.")
        conversation.messages += listOf(userMessage, assistantMessage)
        return reply(200, mapOf(
            "user_message" to userMessage,
            "assistant_message" to assistantMessage,
            "conversation_title" to conversation.title
        ))
    }

    private fun login(json: JsonObject): MockResponse {
        val username = json.get("username")?.asString.orEmpty()
        val password = json.get("password")?.asString.orEmpty()
        val (id, known) = users.getOrPut(username) { users.size + 1 to password }
        if (known != password) return reply(401, mapOf("error" to "Wrong password"))
        val token = UUID.randomUUID().toString()
        tokens[token] = id
        return reply(200, mapOf("token" to token, "user" to mapOf("id" to id, "username" to username)))
    }

    private fun speech(request: RecordedRequest, json: JsonObject): MockResponse {
        // Any non-blank Bearer value passes here, unlike DashScope, which rejects an API key it
        // does not recognise.
        if (request.getHeader("Authorization")?.removePrefix("Bearer")?.isBlank() != false) {
            return reply(401, mapOf("code" to "InvalidApiKey", "message" to "No API key"))
        }
        val text = json.getAsJsonObject("input")?.get("text")?.asString.orEmpty()
        if (text.isBlank()) return reply(400, mapOf("code" to "InvalidParameter", "message" to "Text is empty"))
        audio += wav(text)
        val audioUrl = server.url("/audio/${audio.size - 1}.wav").toString()
        return reply(200, mapOf("output" to mapOf("audio" to mapOf("url" to audioUrl), "finish_reason" to "stop")))
    }

    /** 8 kHz, 8-bit mono: a 440 Hz tone of 60 ms a character. */
    private fun wav(text: String): ByteArray {
        val samples = ByteArray(text.length * 480) { (128 + 60 * sin(2 * PI * 440 * it / 8000)).toInt().toByte() }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(samples.size)
        return header.array() + samples
    }

    private fun describe(conversation: Conversation) = mapOf(
        "id" to conversation.id,
        "title" to conversation.title,
        "mentor_enabled" to false,
        "created_at" to conversation.createdAt
    )

    private fun message(role: String, content: String) =
        mapOf("id" to ++messageCount, "role" to role, "content" to content, "created_at" to now())

    private fun now() = LocalDateTime.now().toString()

    private fun reply(code: Int, body: Any) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(gson.toJson(body))
}
