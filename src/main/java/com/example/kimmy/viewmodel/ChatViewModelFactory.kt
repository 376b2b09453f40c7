/*
 * Builds ChatViewModel for one user whatever class is requested, so any other class fails at the
 * unchecked cast.
 */
package com.example.kimmy.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ChatViewModelFactory(private val userId: Int) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(userId) as T
}
