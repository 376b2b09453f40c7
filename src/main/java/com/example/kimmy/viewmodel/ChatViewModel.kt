/*
 * Holds one user's chat state as state flows (messages, a loading flag, the conversation list and
 * the active conversation) and drives it through KimmyRepository. Construction loads the
 * conversation list, then reopens the conversation saved in ChatPreferences, or the latest one, or
 * creates a new one. sendMessage needs a ready conversationId; it posts the text, appends the
 * assistant reply and hands it to speak. speak splits the reply into chunks and plays each chunk's
 * audio URL through MediaPlayer in order, prefetching the next URL during playback. Playback state
 * is torn down whenever speak restarts, startNewChat runs or the view model is cleared.
 */
package com.example.kimmy.viewmodel

import android.media.MediaPlayer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.kimmy.KimmyApplication
import com.example.kimmy.data.api.RetrofitClient
import com.example.kimmy.data.local.ChatPreferences
import com.example.kimmy.data.model.ConversationResponse
import com.example.kimmy.data.model.Message
import com.example.kimmy.data.model.MessageInfo
import com.example.kimmy.data.model.Sender
import com.example.kimmy.data.repository.KimmyRepository
import com.example.kimmy.data.tts.StreamingAudioPlayer
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * userId keys both the repository calls and the saved active conversation id, so each user reopens
 * their own last conversation.
 */
class ChatViewModel(
    private val userId: Int
) : ViewModel() {

    /**
     * Every network call in this class goes through this repository, and its results are handled
     * with onSuccess and onFailure.
     */
    private val repository = KimmyRepository(
        RetrofitClient.apiService,
        RetrofitClient.dashScopeApiService
    )

    /**
     * Updates always assign a new list (old list plus one item, or a mapped list), which makes the
     * StateFlow emit.
     */
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _conversations = MutableStateFlow<List<ConversationResponse>>(emptyList())
    val conversations: StateFlow<List<ConversationResponse>> = _conversations.asStateFlow()

    /**
     * Looked up by id in _conversations, so it is null whenever the list does not hold that id,
     * even though conversationId may be set.
     */
    private val _activeConversation = MutableStateFlow<ConversationResponse?>(null)
    val activeConversation: StateFlow<ConversationResponse?> = _activeConversation.asStateFlow()

    /**
     * Null means no conversation is ready; sendMessage refuses to send until this is set by
     * select, restore or create.
     */
    private var conversationId: Int? = null
    /**
     * Set before the coroutine starts and cleared when it ends, so the several failure paths that
     * call createConversation start at most one creation at a time.
     */
    private var isCreatingConversation = false

    // ========== TTS 相关 ==========
    private var streamingPlayer: StreamingAudioPlayer? = null

    /**
     * The player for the chunk now playing; it is cleared by its own listeners, by cancellation,
     * and by speak, startNewChat and onCleared.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The single running TTS coroutine; a new speak cancels the previous one so two replies never
     * play at once.
     */
    private var ttsJob: Job? = null

    init {
        // Runs at construction, so the token and userId must already be valid when the view model
        // is created.
        loadConversationsAndRestore()
    }

    /**
     * Picks the conversation to open. If the saved id is 7 but the list holds ids 3 and 5, find
     * returns null and a new conversation is created. If no id is saved, the entry with the
     * greatest created_at is chosen. An empty list also leads to creation.
     */
    private fun loadConversationsAndRestore() {
        viewModelScope.launch {
            val token = RetrofitClient.getAuthToken() ?: run {
                _messages.value = _messages.value + Message(
                    text = "❌ Error: Not logged in",
                    sender = Sender.SYSTEM
                )
                return@launch
            }

            _isLoading.value = true
            repository.getConversations(token, userId)
                .onSuccess { list ->
                    _conversations.value = list
                    // Restore last active conversation
                    val lastId = ChatPreferences.getActiveConversationId(userId)
                    val target = if (lastId != null) {
                        list.find { it.id == lastId }
                    } else {
                        // Auto-select most recent conversation
                        list.maxByOrNull { it.created_at }
                    }
                    if (target != null) {
                        selectConversation(target.id)
                    } else {
                        createConversation()
                    }
                }
                .onFailure { e ->
                    android.util.Log.e("ChatVM", "Failed to load conversations: ${e.message}")
                    // Fallback: try to restore last conversation directly
                    val lastId = ChatPreferences.getActiveConversationId(userId)
                    if (lastId != null) {
                        // The list could not be loaded, so the saved id is trusted without
                        // checking that it still exists.
                        restoreConversation(lastId)
                    } else {
                        createConversation()
                    }
                }
            // selectConversation and createConversation launch their own coroutines, so this runs
            // before their work finishes; selectConversation raises the flag again itself.
            _isLoading.value = false
        }
    }

    /**
     * Reached from the failed-load path, where _conversations is normally still empty, so
     * activeConversation usually stays null. It neither saves the id nor touches the loading flag,
     * and a missing token makes it return with no message.
     */
    private fun restoreConversation(conversationId: Int) {
        viewModelScope.launch {
            val token = RetrofitClient.getAuthToken() ?: return@launch
            repository.getMessages(token, conversationId)
                .onSuccess { messagesInfo ->
                    this@ChatViewModel.conversationId = conversationId
                    _activeConversation.value = _conversations.value.find { it.id == conversationId }
                    _messages.value = messagesInfo.map { it.toMessage() }
                    android.util.Log.d("ChatVM", "Restored conversation $conversationId with ${messagesInfo.size} messages")
                }
                .onFailure { e ->
                    android.util.Log.e("ChatVM", "Failed to restore conversation $conversationId: ${e.message}")
                    // If we can't load messages, start fresh
                    createConversation()
                }
        }
    }

    /**
     * On success the id is saved as active, so the next launch reopens it. On failure nothing is
     * changed: the previous conversation stays shown and only a toast reports the error.
     */
    fun selectConversation(id: Int) {
        viewModelScope.launch {
            val token = RetrofitClient.getAuthToken() ?: return@launch
            _isLoading.value = true
            repository.getMessages(token, id)
                .onSuccess { messagesInfo ->
                    conversationId = id
                    ChatPreferences.setActiveConversationId(userId, id)
                    _activeConversation.value = _conversations.value.find { it.id == id }
                    _messages.value = messagesInfo.map { it.toMessage() }
                    android.util.Log.d("ChatVM", "Selected conversation $id with ${messagesInfo.size} messages")
                }
                .onFailure { e ->
                    android.util.Log.e("ChatVM", "Failed to load conversation $id: ${e.message}")
                    launch(Dispatchers.Main) {
                        android.widget.Toast.makeText(
                            KimmyApplication.instance,
                            "Failed to load conversation: ${e.message}",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
                }
            _isLoading.value = false
        }
    }

    /**
     * On success the new conversation is appended to the list, made active and saved. Messages are
     * not cleared here; startNewChat does that. On failure conversationId stays null, so
     * sendMessage keeps showing its waiting notice.
     */
    private fun createConversation() {
        if (isCreatingConversation) return
        isCreatingConversation = true

        viewModelScope.launch {
            val token = RetrofitClient.getAuthToken() ?: run {
                _messages.value = _messages.value + Message(
                    text = "❌ Error: Not logged in",
                    sender = Sender.SYSTEM
                )
                isCreatingConversation = false
                return@launch
            }

            repository.createConversation(token, userId)
                .onSuccess {
                    conversationId = it.id
                    ChatPreferences.setActiveConversationId(userId, it.id)
                    _conversations.value = _conversations.value + it
                    _activeConversation.value = it
                    android.util.Log.d("ChatVM", "Created and saved conversation id = ${it.id} for user $userId")
                }
                .onFailure { e ->
                    println("DEBUG: Create conversation failed: ${e.message}")
                    _messages.value = _messages.value + Message(
                        text = "❌ Error: ${e.message}",
                        sender = Sender.SYSTEM
                    )
                }

            isCreatingConversation = false
        }
    }

    fun startNewChat() {
        // Speech from the old conversation is stopped first so it does not keep playing over the
        // empty new chat.
        ttsJob?.cancel()
        streamingPlayer?.release()
        streamingPlayer = null
        mediaPlayer?.release()
        mediaPlayer = null

        // Cleared before creating, so if creation fails the next launch falls back to the most
        // recent conversation instead of this one.
        ChatPreferences.clearActiveConversationId(userId)
        conversationId = null
        _activeConversation.value = null
        _messages.value = emptyList()
        // If a creation is already running, this call returns at once and the running creation's
        // result becomes active.
        createConversation()
    }

    private fun MessageInfo.toMessage(): Message {
        android.util.Log.d("ChatVM", "Mapping message id=$id role=$role content=${content.take(40)}")
        val timestamp = try {
            // created_at must be an ISO local date-time with no offset; it is read as UTC. A
            // string with an offset or a trailing Z fails to parse and falls back to the current
            // time.
            LocalDateTime.parse(created_at).toInstant(ZoneOffset.UTC).toEpochMilli()
        } catch (e: Exception) {
            android.util.Log.w("ChatVM", "Failed to parse created_at '$created_at', using current time", e)
            System.currentTimeMillis()
        }
        // Role matching ignores case, so "Assistant" maps to AI, while any other role such as
        // "system" becomes SYSTEM.
        val sender = when (role.lowercase()) {
            "user" -> Sender.USER
            "assistant" -> Sender.AI
            else -> Sender.SYSTEM
        }
        return Message(id = id.toString(), text = content, sender = sender, timestamp = timestamp)
    }

    fun sendMessage(text: String) {
        if (conversationId == null) {
            _messages.value = _messages.value + Message(
                text = "⏳ Creating conversation, please wait...",
                sender = Sender.SYSTEM
            )
            return
        }

        val userMessage = Message(text = text, sender = Sender.USER)
        // The user's text is shown at once, before the network call, and stays in the list even if
        // the send fails.
        _messages.value = _messages.value + userMessage
        _isLoading.value = true

        viewModelScope.launch {
            val token = RetrofitClient.getAuthToken() ?: run {
                _messages.value = _messages.value + Message(
                    text = "❌ Error: Not logged in",
                    sender = Sender.SYSTEM
                )
                _isLoading.value = false
                return@launch
            }

            // Captured before the network call so that the reply can be compared with whatever
            // conversation is current when it arrives.
            val sentTo = conversationId!!
            repository.sendMessage(token, sentTo, text)
                .onSuccess {
                    // A reply for a conversation no longer shown is neither added nor spoken.
                    if (conversationId != sentTo) return@onSuccess
                    val aiMessage = Message(text = it.assistant_message.content, sender = Sender.AI)
                    _messages.value = _messages.value + aiMessage
                    speak(aiMessage.text)
                }
            .onFailure {
                val errorMessage = Message(text = "❌ Error: ${it.message}", sender = Sender.SYSTEM)
                _messages.value = _messages.value + errorMessage
            }
            
            // Cleared on both paths. On success speak only starts its job and returns, so loading
            // ends before any audio plays.
            _isLoading.value = false
        }
    }

    /**
     * 分块 TTS：将长文本按句子拆分，逐段获取音频 URL 后用 MediaPlayer 顺序播放，
     * 当前段播放期间预取下一段的 URL。
     */
    
    fun speak(text: String) {
        // Toasts use the application context because this may run after the screen is gone.
        val context = KimmyApplication.instance
        android.util.Log.d("TTS", "Starting chunked TTS for text (${text.length} chars): $text")
        android.widget.Toast.makeText(context, "Generating voice...", android.widget.Toast.LENGTH_SHORT).show()

        // Cancelling the job also fires invokeOnCancellation in playUrlBlocking, which releases
        // that chunk's player; the releases below cover the fields directly.
        ttsJob?.cancel()
        streamingPlayer?.release()
        streamingPlayer = null
        mediaPlayer?.release()
        mediaPlayer = null

        val chunks = splitTextIntoChunks(text)
        if (chunks.isEmpty()) return
        android.util.Log.d("TTS", "Split into ${chunks.size} chunk(s)")

        // Runs on IO because MediaPlayer.prepare blocks while loading the URL. With three chunks:
        // chunk 0's URL is fetched directly, chunk 1 is prefetched while chunk 0 plays, then chunk
        // 1's prefetch is awaited, chunk 2 is prefetched, and chunk 2 plays with nothing left to
        // prefetch.
        ttsJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                var nextUrlDeferred: Deferred<Result<String>>? = null

                for ((index, chunk) in chunks.withIndex()) {
                    android.util.Log.d("TTS", "Processing chunk ${index + 1}/${chunks.size}: $chunk")

                    // Current chunk: use prefetched result if available, otherwise fetch now
                    val currentUrl: Result<String> = nextUrlDeferred?.await()
                        ?: repository.textToSpeechUrl(chunk)

                    // Prefetch next chunk while current one is being played
                    nextUrlDeferred = if (index + 1 < chunks.size) {
                        // async makes the prefetch a child of ttsJob, so cancelling speech also
                        // cancels a pending fetch.
                        async {
                            repository.textToSpeechUrl(chunks[index + 1])
                        }
                    } else null

                    // The next prefetch has already started, so a failed chunk is skipped without
                    // stalling the chunk after it.
                    if (currentUrl.isFailure) {
                        val error = currentUrl.exceptionOrNull()
                        android.util.Log.e("TTS", "TTS URL error for chunk $index", error)
                        // Toasts need a thread with a Looper, so they are posted to Main from this
                        // IO job.
                        launch(Dispatchers.Main) {
                            android.widget.Toast.makeText(
                                context, "TTS Error: ${error?.message}",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                        continue
                    }

                    // getOrThrow returns the value here, since the failure case continued above.
                    val audioUrl = currentUrl.getOrThrow()

                    try {
                        playUrlBlocking(audioUrl)
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        // Rethrown so cancellation ends the whole loop instead of being reported
                        // as a playback error and moving on to the next chunk.
                        throw e
                    } catch (e: Exception) {
                        // A playback failure only skips this chunk; the loop goes on with the next
                        // one.
                        android.util.Log.e("TTS", "Playback error for chunk $index", e)
                        launch(Dispatchers.Main) {
                            android.widget.Toast.makeText(
                                context, "Playback error: ${e.message}",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // 用户取消了 TTS
            } catch (e: Exception) {
                android.util.Log.e("TTS", "Chunked TTS error", e)
                launch(Dispatchers.Main) {
                    android.widget.Toast.makeText(
                        context, "TTS Error: ${e.message}",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * 将 URL 交给 MediaPlayer 播放并等待完成。支持协程取消（通过 invokeOnCancellation 释放 player）。
     */
    private suspend fun playUrlBlocking(url: String) {
        // Suspends until the completion listener resumes it, the error listener resumes it with an
        // exception, or the job is cancelled. The surrounding job runs on an IO thread with no
        // Looper, so MediaPlayer delivers these callbacks on the main looper.
        suspendCancellableCoroutine<Unit> { cont ->
            val player = MediaPlayer()
            try {
                // Releases any player still held from an earlier chunk, so at most one player is
                // owned by this view model at a time. A cancelled job leaves the field alone.
                synchronized(this) { if (cont.isActive) mediaPlayer?.release() }
                player.setDataSource(url)
                // The identity check leaves the field alone if it already refers to a newer
                // player.
                player.setOnCompletionListener { mp ->
                    android.util.Log.d("TTS", "MediaPlayer chunk playback completed")
                    mp.release()
                    if (mediaPlayer === mp) mediaPlayer = null
                    if (cont.isActive) cont.resume(Unit)
                }
                player.setOnErrorListener { mp, what, extra ->
                    android.util.Log.e("TTS", "MediaPlayer error: what=$what extra=$extra")
                    mp.release()
                    if (mediaPlayer === mp) mediaPlayer = null
                    if (cont.isActive) cont.resumeWithException(Exception("Playback error: $what"))
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                // prepare loads the remote source synchronously, which is why speak's job runs on
                // Dispatchers.IO.
                player.prepare()
                player.start()
                // The field is set only after start() succeeds, and only while this job is active.
                // If prepare() or start() throws, the catch below releases the player and resumes
                // the continuation with that exception.
                synchronized(this) { if (cont.isActive) mediaPlayer = player }

                // Cancelling releases and stops this player; the same identity check keeps a newer
                // player in the field.
                cont.invokeOnCancellation {
                    player.release()
                    if (mediaPlayer === player) mediaPlayer = null
                }
            } catch (e: Exception) {
                player.release()
                if (cont.isActive) cont.resumeWithException(e)
            }
        }
    }

    /**
     * 按标点边界拆分文本，每段尽量不超过 [maxChunkLength] 字。
     * 中文句号、问号、感叹号等作为硬边界；不足 maxChunkLength 的短句会合并。
     */
    private fun splitTextIntoChunks(text: String, maxChunkLength: Int = 120): List<String> {
        // The lookbehind splits after each terminator and keeps it on the preceding piece. Pieces
        // are trimmed and joined with no separator: "Hi. How are you?" gives "Hi." and "How are
        // you?", merged into the single 15-character chunk "Hi.How are you?".
        val sentenceEnds = Regex("(?<=[。！？；.!?\\n])")
        val raw = sentenceEnds.split(text)

        val chunks = mutableListOf<String>()
        val current = StringBuilder()
        for (piece in raw) {
            val trimmed = piece.trim()
            if (trimmed.isEmpty()) continue
            // Flushes before an append would pass the limit: 100 buffered characters plus a
            // 30-character piece gives 130 > 120, so the 100 become a chunk. A single piece longer
            // than the limit is never cut and becomes one oversized chunk.
            if (current.isNotEmpty() && current.length + trimmed.length > maxChunkLength) {
                chunks.add(current.toString().trim())
                current.clear()
            }
            current.append(trimmed)
        }
        if (current.isNotEmpty()) {
            chunks.add(current.toString().trim())
        }
        // When every piece is blank, no chunk is returned, so nothing is spoken.
        return chunks
    }

    override fun onCleared() {
        super.onCleared()
        // Stops any speech so audio does not outlive the view model.
        ttsJob?.cancel()
        streamingPlayer?.release()
        streamingPlayer = null
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
