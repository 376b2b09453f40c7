/*
 * Keeps, for each user id, the id of that user's active chat conversation in a private
 * SharedPreferences file that is opened lazily on first use.
 */
package com.example.kimmy.data.local

import com.example.kimmy.KimmyApplication

object ChatPreferences {
    private const val PREFS_NAME = "chat_preferences"
    private const val KEY_CONVERSATION_ID = "conversation_id_"
    
    private val prefs by lazy {
        KimmyApplication.instance.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
    }

    fun getActiveConversationId(userId: Int): Int? {
        // Each user gets a separate key, for example user 7 maps to "conversation_id_7".
        val key = "$KEY_CONVERSATION_ID$userId"
        // Checking contains() first lets an absent key return null rather than the -1 fallback.
        return if (prefs.contains(key)) prefs.getInt(key, -1) else null
    }

    fun setActiveConversationId(userId: Int, conversationId: Int) {
        prefs.edit().putInt("$KEY_CONVERSATION_ID$userId", conversationId).apply()
    }

    fun clearActiveConversationId(userId: Int) {
        prefs.edit().remove("$KEY_CONVERSATION_ID$userId").apply()
    }
}
