/*
 * Holds the admins' messages and their unread count in a StateFlow for the UI, with load failures
 * kept in a separate error flow. The list loads when the view model is created and again on
 * refresh. markRead and markAllRead change the held state locally once the server call succeeds,
 * instead of reloading the list.
 */
package com.lanrelin.plus.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanrelin.plus.data.MessagesRepository
import com.lanrelin.plus.data.MessagesState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The admins' messages (messages.php): the list, its unread count, and marking read. */
class MessagesViewModel(
    private val repo: MessagesRepository = MessagesRepository()
) : ViewModel() {
    private val _state = MutableStateFlow(MessagesState(emptyList(), 0))
    val state: StateFlow<MessagesState> = _state.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Construction starts the first load, so the state fills without any call from the screen.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            repo.getMessages()
                .onSuccess { _state.value = it; _error.value = null }
                .onFailure { _error.value = it.message ?: "Could not load messages" }
        }
    }

    // The list is updated in place: a GET repeated soon after is answered from ApiClient's cache.
    fun markRead(id: Int) {
        viewModelScope.launch {
            // The unread count is floored at 0, so it never goes negative.
            if (repo.markRead(id).isSuccess) _state.value = _state.value.let { s ->
                MessagesState(s.messages.map { if (it.id == id) it.copy(isRead = true) else it }, (s.unreadCount - 1).coerceAtLeast(0))
            }
        }
    }

    fun markAllRead() {
        viewModelScope.launch {
            if (repo.markAllRead().isSuccess) _state.value = MessagesState(_state.value.messages.map { it.copy(isRead = true) }, 0)
        }
    }
}
