/*
 * Shows one user's chat: a top bar with a menu, a reversed message list with an optional loading
 * row, and an input field, all driven by a ChatViewModel. The view model's StateFlows of messages,
 * loading flag, conversations and active conversation are collected as Compose state, so any new
 * value recomposes the screen. Menu and dialog visibility are kept locally in the composable. User
 * actions go back to the view model as calls (send, start new chat) or up to the caller as
 * onLogout.
 */
package com.example.kimmy.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState

import com.example.kimmy.ui.components.MessageInput
import com.example.kimmy.viewmodel.ChatViewModel
import com.example.kimmy.viewmodel.ChatViewModelFactory

/**
 * The view model key embeds the user id, so userId 7 gets "chat_7" and each user gets a separate
 * ChatViewModel from the same store owner instead of reusing another user's state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    userId: Int,
    onLogout: () -> Unit,
    viewModel: ChatViewModel = viewModel(key = "chat_$userId", factory = ChatViewModelFactory(userId))
) {
    // collectAsState with no initial value reads each StateFlow's current value, so the first
    // frame already shows existing messages.
    val messages by viewModel.messages.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val conversations by viewModel.conversations.collectAsState()
    val activeConversation by viewModel.activeConversation.collectAsState()
    // Plain remember keeps these flags only while this composable stays in composition; they are
    // not saved across a configuration change.
    var menuExpanded by remember { mutableStateOf(false) }
    var showConversationPicker by remember { mutableStateOf(false) }

    // When activeConversation is null, the title falls back to "New Conversation" and long titles
    // are cut with an ellipsis on one line.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val label = activeConversation?.title ?: "New Conversation"
                    Text(
                        text = "Kimmy LLM - $label",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                actions = {
                    IconButton(onClick = { menuExpanded = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Menu")
                    }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Closes the menu first and then opens the picker dialog.
                        DropdownMenuItem(
                            text = { Text("My Conversations") },
                            onClick = { menuExpanded = false; showConversationPicker = true }
                        )
                        // Only asks the view model to start a new chat; the title changes only if
                        // the view model then emits a new activeConversation.
                        DropdownMenuItem(
                            text = { Text("New Conversation") },
                            onClick = {
                                menuExpanded = false
                                viewModel.startNewChat()
                            }
                        )
                        // Closes the menu before handing control to the caller through onLogout.
                        DropdownMenuItem(
                            text = { Text("Logout") },
                            onClick = { menuExpanded = false; onLogout() }
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            )
        }

    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // Reversed layout keeps the newest message and the loading row at the bottom
            LazyColumn(
                modifier = Modifier.weight(1f),
                reverseLayout = true
            ) {
                // Because the layout is reversed, this item is emitted first so it sits below the
                // newest message.
                if (isLoading) {
                    item { ChatLoadingIndicator() }
                }
                // asReversed gives a reversed view of the list without copying it, so the last
                // message in the list is drawn at the bottom.
                items(messages.asReversed()) { message ->
                    ChatMessageItem(message, viewModel)
                }
            }
            HorizontalDivider()
            // Sent text goes straight to the view model; the loading flag is passed on so the
            // input can react while a reply is pending.
            MessageInput(
                onSend = { viewModel.sendMessage(it) },
                isLoading = isLoading
            )
        }
        // The same close lambda goes to the confirm button, the dismiss request and the
        // conversation list, and the list also receives the active conversation.
        if (showConversationPicker) {
            AlertDialog(
                onDismissRequest = { showConversationPicker = false },
                confirmButton = { ChatPickerConfirm { showConversationPicker = false } },
                title = { ChatPickerTitle() },
                text = {
                    ChatConversationList(
                        conversations,
                        viewModel,
                        { showConversationPicker = false },
                        activeConversation
                    )
                }
            )
        }
    }
}
