/*
 * Compose pieces of the chat screen: a spinner row, one message bubble, and the parts of a
 * conversation picker (title, Close button and list). Bubbles and list rows call straight into
 * ChatViewModel. An AI bubble's Speak button calls speak with its text, and tapping a conversation
 * calls selectConversation and then the dismiss callback. The list finds the active conversation
 * by id and marks it with a bullet and bold text.
 */
package com.example.kimmy.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.kimmy.data.model.ConversationResponse
import com.example.kimmy.data.model.Message
import com.example.kimmy.data.model.Sender
import com.example.kimmy.viewmodel.ChatViewModel

@Composable
fun ChatLoadingIndicator() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp))
    }
}

/**
 * The user's messages stand on the right, the assistant's on the left and system messages in the middle, each in
 * its own colour. An assistant's message can be spoken again.
 */
@Composable
fun ChatMessageItem(message: Message, viewModel: ChatViewModel) {
    // Alignment and container colour are chosen together; system messages take the error
    // container, and ChatViewModelTest expects errors such as "❌ Error: Not logged in" to arrive
    // as system messages.
    val (alignment, color) = when (message.sender) {
        Sender.USER -> Alignment.End to MaterialTheme.colorScheme.primaryContainer
        Sender.AI -> Alignment.Start to MaterialTheme.colorScheme.secondaryContainer
        Sender.SYSTEM -> Alignment.CenterHorizontally to MaterialTheme.colorScheme.errorContainer
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalAlignment = alignment
    ) {
        Surface(color = color, shape = MaterialTheme.shapes.medium) {
            Text(message.text, modifier = Modifier.padding(12.dp))
        }
        // Speak passes the bubble's whole text to ChatViewModel.speak.
        if (message.sender == Sender.AI) {
            TextButton(onClick = { viewModel.speak(message.text) }) {
                Text("Speak")
            }
        }
    }
}

@Composable
fun ChatPickerTitle() {
    Text("My Conversations")
}

/**
 * Only runs onClick, labelled Close; choosing a conversation happens in ChatConversationList.
 */
@Composable
fun ChatPickerConfirm(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text("Close")
    }
}

@Composable
fun ChatConversationList(
    conversations: List<ConversationResponse>,
    viewModel: ChatViewModel,
    onDismiss: () -> Unit,
    activeConversation: ConversationResponse?
) {
    // An empty list shows a line of text instead of a LazyColumn and returns early.
    if (conversations.isEmpty()) {
        Text("No conversations yet")
        return
    }
    LazyColumn {
        // No key is given, so rows are keyed by position. isActive compares ids, so a null
        // activeConversation marks no row.
        items(conversations) { conversation ->
            val isActive = conversation.id == activeConversation?.id
            Text(
                text = if (isActive) "● ${conversation.title}" else conversation.title,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Selects first, then closes the picker through the caller's onDismiss.
                        viewModel.selectConversation(conversation.id)
                        onDismiss()
                    }
                    .padding(12.dp)
            )
        }
    }
}
