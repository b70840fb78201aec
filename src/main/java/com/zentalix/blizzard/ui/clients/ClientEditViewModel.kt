/*
 * Keeps the state of a client edit screen in LiveData. It loads one client by id and saves a map
 * of fields through ClientsRepository, and it exposes a loading flag, error text and the save
 * outcome. Each operation runs in viewModelScope and sets loading to true and clears the error
 * before calling the repository. It then folds the returned Result into the matching LiveData and
 * always clears loading on both branches.
 */
package com.zentalix.blizzard.ui.clients

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.repository.ClientsRepository
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * ViewModel for editing client information
 */
@HiltViewModel
class ClientEditViewModel @Inject constructor(
    private val clientsRepository: ClientsRepository
) : ViewModel() {

    /**
     * Stays unset until a load succeeds; a failed load leaves any earlier client in place.
     */
    private val _client = MutableLiveData<Client>()
    val client: LiveData<Client> = _client
    
    /**
     * On success this always holds true; on failure it holds the repository's exception. It stays
     * empty until saveClient has finished once.
     */
    private val _saveResult = MutableLiveData<Result<Boolean>>()
    val saveResult: LiveData<Result<Boolean>> = _saveResult
    
    private val _isLoading = MutableLiveData<Boolean>(false)
    val isLoading: LiveData<Boolean> = _isLoading
    
    /**
     * Null means there is no error to show; it is cleared at the start of each load and each save.
     */
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    /**
     * Loads client details by ID
     */
    fun loadClient(clientId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            // The repository returns a Result, so a failed load is handled in the fold below
            // rather than as a thrown exception.
            val result = clientsRepository.getClient(clientId)
            result.fold(
                onSuccess = { clientData ->
                    _client.value = clientData
                    _isLoading.value = false
                },
                onFailure = { e ->
                    // Don't post error for cancelled requests
                    if (e !is CancellationException && 
                        !(e.message?.contains("cancelled", ignoreCase = true) ?: false)) {
                        // A failure counts as a cancellation by its type or by its message holding
                        // "cancelled" in any case, e.g. "Request Cancelled". A cancellation leaves
                        // the error null, but loading is still cleared.
                        _error.value = e.message ?: "Failed to load client"
                        Log.e("ClientEditViewModel", "Error loading client", e)
                    }
                    _isLoading.value = false
                }
            )
        }
    }

    /**
     * Saves client changes
     */
    fun saveClient(fields: Map<String, String>) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            // A failed save is reported only through saveResult and never sets error, so load
            // errors and save errors reach observers separately.
            val result = clientsRepository.saveClient(fields)
            result.fold(
                onSuccess = {
                    _saveResult.value = Result.success(true)
                    _isLoading.value = false
                },
                onFailure = {
                    _saveResult.value = Result.failure(it)
                    _isLoading.value = false
                }
            )
        }
    }
}
