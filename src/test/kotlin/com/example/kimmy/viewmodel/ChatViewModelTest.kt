/*
 * Runs ChatViewModel under Robolectric against the shared stub server, checking the choice and
 * remembering of the active conversation, error messages, spoken replies and TTS error toasts.
 * Each test signs in a fresh username through the repository and puts the token into
 * RetrofitClient for the view model to read. idleUntil advances the main looper in 100 ms steps
 * until a condition holds, because the view model's work finishes asynchronously. MediaPlayer is
 * shadowed: the provider records each URL the view model plays and reports a 500 ms clip.
 */
package com.example.kimmy.viewmodel

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.kimmy.data.api.RetrofitClient
import com.example.kimmy.data.local.ChatPreferences
import com.example.kimmy.data.model.Sender
import com.example.kimmy.data.repository.KimmyRepository
import com.example.kimmy.stubs.KimmyStubServer
import com.google.gson.JsonParser
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class ChatViewModelTest {

    private val stub = KimmyStubServer.shared
    private val repository = KimmyRepository(RetrofitClient.apiService, RetrofitClient.dashScopeApiService)
    /**
     * URLs handed to MediaPlayer as data sources, in order.
     */
    private val played = mutableListOf<String>()

    @Before
    fun tellMediaPlayerAboutTheStandInsAudio() {
        ShadowMediaPlayer.setMediaInfoProvider {
            // The provider receives a DataSource; its private dataSource field holds the URL
            // string.
            played += ReflectionHelpers.getField<String>(it, "dataSource")
            // A 500 ms duration and no preparation delay.
            ShadowMediaPlayer.MediaInfo(500, 0)
        }
    }

    private fun signIn(username: String): Int {
        // Every user here uses "secret"; a new name registers on its first login.
        val login = runBlocking { repository.login(username, "secret").getOrThrow() }
        RetrofitClient.setAuthToken(login.token)
        return login.user.id
    }

    /**
     * Calls the factory directly, so the view model belongs to no owner.
     */
    private fun viewModelFor(userId: Int) = ChatViewModelFactory(userId).create(ChatViewModel::class.java)

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // idleFor runs the main-looper tasks due in the next 100 ms of fake time; the sleep
            // gives the real network threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    @Test
    fun `a new user gets a conversation whose messages come back in a second view model`() {
        val userId = signIn("alice")
        val first = viewModelFor(userId)
        idleUntil { first.activeConversation.value != null }
        // A user with no conversations gets one created, which the stub titles "New Conversation".
        assertEquals("New Conversation", first.activeConversation.value!!.title)

        first.sendMessage("hello")
        // The user's message is shown at once, before the server answers.
        assertEquals(listOf(Sender.USER), first.messages.value.map { it.sender })
        idleUntil { first.messages.value.size == 2 }
        val reply = first.messages.value[1]
        assertEquals(Sender.AI, reply.sender)
        // The stub counts 1 word and 5 characters in "hello".
        assertEquals("You said: hello That is 1 words and 5 characters.", reply.text)

        val second = viewModelFor(userId)
        idleUntil { second.messages.value.size == 2 }
        // A second view model for the same user opens the same conversation; the next test shows
        // that this choice is kept in ChatPreferences.
        assertEquals(first.activeConversation.value!!.id, second.activeConversation.value!!.id)
        assertEquals(listOf("hello", reply.text), second.messages.value.map { it.text })
        assertEquals(listOf(Sender.USER, Sender.AI), second.messages.value.map { it.sender })
    }

    @Test
    fun `a saved conversation that the server no longer lists gives a new one`() {
        val userId = signIn("bob")
        val first = viewModelFor(userId)
        idleUntil { first.activeConversation.value != null }
        // Saves an id that the stub has not issued, so the next view model cannot find it on the
        // server.
        ChatPreferences.setActiveConversationId(userId, 9999)

        val second = viewModelFor(userId)
        // Two conversations show that a new one was created instead of reusing the saved id.
        idleUntil { second.conversations.value.size == 2 }
        assertNotEquals(first.activeConversation.value!!.id, second.activeConversation.value!!.id)
        // The replacement is saved as the active conversation.
        assertEquals(second.activeConversation.value!!.id, ChatPreferences.getActiveConversationId(userId))
    }

    @Test
    fun `a refused call or no sign-in shows an error as a system message`() {
        // The stub answers 401 "Invalid or missing token" for an unknown token, and the view model
        // shows it with the "❌ Error: " prefix.
        RetrofitClient.setAuthToken("not-a-token")
        val refused = viewModelFor(4242)
        idleUntil { refused.messages.value.isNotEmpty() }
        assertEquals(Sender.SYSTEM, refused.messages.value.single().sender)
        assertEquals("❌ Error: Invalid or missing token", refused.messages.value.single().text)

        // "Not logged in" is not a stub reason, so a missing token is refused by the view model
        // itself.
        RetrofitClient.setAuthToken(null)
        val signedOut = viewModelFor(4242)
        idleUntil { signedOut.messages.value.isNotEmpty() }
        assertEquals("❌ Error: Not logged in", signedOut.messages.value.single().text)
    }

    @Test
    fun `a reply longer than one chunk is spoken chunk by chunk, in order`() {
        val viewModel = viewModelFor(signIn("carol"))
        idleUntil { viewModel.activeConversation.value != null }
        // The reply repeats the input, so sending the sentence twice makes a reply longer than one
        // chunk; the test expects the split right after the first copy.
        val sentence = "Kimmy reads this sentence aloud, and it is long enough to fill most of one chunk."
        viewModel.sendMessage("$sentence $sentence")
        // The first chunk plays once the reply arrives, and then the second.
        idleUntil { viewModel.messages.value.size == 2 && played.size == 1 }
        idleUntil { played.size == 2 }

        // takeRequest with a zero timeout returns null when nothing is left, which ends the
        // sequence; the "Kimmy reads" filter drops TTS requests from other tests on the shared
        // server.
        val spoken = generateSequence { stub.server.takeRequest(0, TimeUnit.SECONDS) }
            .filter { it.path!!.endsWith("/generation") }
            .map { JsonParser.parseString(it.body.readUtf8()).asJsonObject["input"].asJsonObject["text"].asString }
            .filter { it.contains("Kimmy reads") }
            .toList()
        // The reply is "You said: S S That is 32 words and 163 characters.", so tail is "That is
        // 32 words and 163 characters.".
        val tail = viewModel.messages.value[1].text.substringAfterLast("$sentence ")
        assertEquals(listOf("You said: $sentence", sentence + tail), spoken)
        // Audio URLs end in "/<index>.wav"; consecutive indexes show the second chunk was
        // synthesised right after the first.
        val audioIds = played.map { it.substringAfterLast('/').removeSuffix(".wav").toInt() }
        assertEquals(audioIds[0] + 1, audioIds[1])
    }

    @Test
    fun `a refused TTS request shows a TTS Error toast`() {
        val viewModel = viewModelFor(signIn("dave"))
        // Refuses TTS with 429 and passes every other request to the stub; the finally block
        // restores the stub because the server is shared across tests.
        stub.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path!!.endsWith("/generation")) {
                MockResponse().setResponseCode(429).setBody("""{"message":"Requests throttled"}""")
            } else stub.dispatch(request)
        }
        try {
            viewModel.speak("Hello.")
            idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("TTS Error") == true }
        } finally {
            stub.server.dispatcher = stub
        }
        // The repository takes DashScope's "message" field as the reason, and the toast adds the
        // "TTS Error: " prefix.
        assertEquals("TTS Error: Requests throttled", ShadowToast.getTextOfLatestToast())
    }
}
