/*
 * Drives the real MainActivity UI with a Compose test rule against the shared stub server. The
 * helpers type into the sign-in fields, open the top menu by its "Menu" content description, and
 * wait for text to appear. Some tests first prepare users and conversations through a
 * KimmyRepository on the same server, so the UI starts from known state. An account is created on
 * its first login with the password given, so each test uses its own username.
 */
package com.example.kimmy

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.kimmy.data.api.RetrofitClient
import com.example.kimmy.data.repository.KimmyRepository
import com.example.kimmy.stubs.KimmyStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Launches MainActivity through the manifest against the stand-in server; the README's start command runs it. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {

    /**
     * Reading shared starts the server and sets the URL properties. It must happen before
     * RetrofitClient's services are first read on the next line, and properties initialise in
     * declaration order.
     */
    private val stub = KimmyStubServer.shared
    private val repository = KimmyRepository(RetrofitClient.apiService, RetrofitClient.dashScopeApiService)

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun signIn(username: String, password: String) {
        rule.onNodeWithText("Username").performTextInput(username)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Login").performClick()
    }

    /**
     * Polls for up to 10 seconds because server answers arrive asynchronously; substring matches
     * part of a node's text.
     */
    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openMenuItem(item: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun `signing in shows the chat and Logout brings sign-in back`() {
        signIn("erin", "secret")
        // The chat title is "Kimmy LLM - " followed by the conversation's title.
        waitForText("Kimmy LLM - ", substring = true)
        openMenuItem("Logout")
        waitForText("Login")
        rule.onNodeWithText("Username").assertExists()
    }

    @Test
    fun `a blank field or a wrong password stays on sign-in with a message`() {
        rule.onNodeWithText("Username").performTextInput("frank")
        rule.onNodeWithText("Login").performClick()
        rule.onNodeWithText("Please enter username and password").assertExists()

        // Registers frank with the password "right"; the stub keeps the first password a username
        // logs in with.
        runBlocking { repository.login("frank", "right") }
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.onNodeWithText("Login").performClick()
        // The stub's 401 reason "Wrong password" reaches the screen through the repository's error
        // parsing.
        waitForText("Login failed: Wrong password")
        rule.onAllNodesWithText("Kimmy LLM - ", substring = true).assertCountEquals(0)
    }

    @Test
    fun `the picker switches conversations and New Conversation starts an empty one`() {
        runBlocking {
            val login = repository.login("grace", "secret").getOrThrow()
            // Two conversations, each titled by its first message; Beta topic is created last.
            for (topic in listOf("Alpha topic", "Beta topic")) {
                val conversation = repository.createConversation(login.token, login.user.id).getOrThrow()
                repository.sendMessage(login.token, conversation.id, topic)
            }
        }
        signIn("grace", "secret")
        // The test expects the last-created conversation to be open after sign-in.
        waitForText("Kimmy LLM - Beta topic")

        openMenuItem("My Conversations")
        rule.onNodeWithText("● Beta topic").assertExists()
        rule.onNodeWithText("Alpha topic").performClick()
        waitForText("Kimmy LLM - Alpha topic")
        // The stub's reply begins "You said: " with the user's text, which shows that the
        // conversation's messages were loaded.
        rule.onNodeWithText("You said: Alpha topic", substring = true).assertExists()

        openMenuItem("New Conversation")
        waitForText("Kimmy LLM - New Conversation")
        rule.onAllNodesWithText("Alpha topic", substring = true).assertCountEquals(0)
        openMenuItem("My Conversations")
        // The new conversation becomes the active one in the picker.
        waitForText("● New Conversation")
    }
}
