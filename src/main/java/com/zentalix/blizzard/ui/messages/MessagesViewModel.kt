/*
 * Holds the message screen's state as LiveData and runs repository calls in viewModelScope.
 * loadMessages remembers its filters and cancels any earlier load, so only the newest load
 * publishes a list. markMessageAsRead reports its outcome through markReadResult and, on success,
 * reloads with the remembered filters. loadNotificationCounts publishes counts on its own.
 * Non-cancellation failures are logged and, except for counts, published.
 */
package com.zentalix.blizzard.ui.messages

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.blizzard.data.model.Message
import com.zentalix.blizzard.data.model.NotificationCounts
import com.zentalix.blizzard.data.repository.MessagesRepository
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@HiltViewModel
class MessagesViewModel @Inject constructor(
    private val messagesRepository: MessagesRepository
) : ViewModel() {

    private val _messages = MutableLiveData<List<Message>>()
    val messages: LiveData<List<Message>> = _messages

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _notificationCounts = MutableLiveData<NotificationCounts?>()
    val notificationCounts: LiveData<NotificationCounts?> = _notificationCounts

    private val _markReadResult = MutableLiveData<Result<Boolean>>()
    val markReadResult: LiveData<Result<Boolean>> = _markReadResult

    /**
     * These remember the last filters so that the reload after marking a message read shows the
     * same view. Both are null until loadMessages is first called.
     */
    private var activeStatus: String? = null
    private var activeType: String? = null
    /**
     * The current load job, kept so that a newer load can cancel it.
     */
    private var request: Job? = null

    fun loadMessages(status: String? = null, type: String? = null) {
        activeStatus = status
        activeType = type
        // Cancelling first stops a slower earlier response from overwriting the list with stale
        // data for old filters.
        request?.cancel()
        request = viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            messagesRepository.getMessages(status = status, type = type)
                .onSuccess { data ->
                    _isLoading.value = false
                    _messages.value = data
                    _error.value = null
                }
                .onFailure { exception ->
                    if (exception is CancellationException) {
                        // Cancellation is not treated as an error: nothing is shown or logged. A
                        // load cancelled for a newer one leaves the flag to that load.
                        if (request?.isActive != true) _isLoading.value = false
                        return@onFailure
                    }
                    // This is the fallback text when the exception carries no message.
                    _error.value = exception.message ?: "Failed to load messages"
                    _isLoading.value = false
                    Log.e("MessagesViewModel", "Error loading messages", exception)
                }
        }
    }

    /**
     * These jobs are not tracked in request, so parallel calls all run. Each success starts a
     * reload, which cancels the previous reload.
     */
    fun markMessageAsRead(messageId: Int, messageType: String) {
        viewModelScope.launch {
            messagesRepository.markMessageAsRead(messageId, messageType)
                .onSuccess {
                    _markReadResult.value = Result.success(true)
                    loadMessages(status = activeStatus, type = activeType) // Reload to reflect updated status
                }
                .onFailure { exception ->
                    if (exception is CancellationException) return@onFailure
                    _markReadResult.value = Result.failure(exception)
                    Log.e("MessagesViewModel", "Error marking message as read", exception)
                }
        }
    }

    /**
     * Counts are only replaced on success. A failure keeps the last value and publishes no error.
     */
    fun loadNotificationCounts() {
        viewModelScope.launch {
            messagesRepository.getNotificationCounts()
                .onSuccess { counts ->
                    _notificationCounts.value = counts
                }
                .onFailure { exception ->
                    if (exception is CancellationException) return@onFailure
                    Log.e("MessagesViewModel", "Error loading notification counts", exception)
                }
        }
    }
}
