/*
 * Holds the state of a client detail screen and exposes it as read-only LiveData backed by private
 * mutable fields. Each public method launches a coroutine in viewModelScope, calls
 * ClientsRepository and branches on the returned Result with onSuccess and onFailure. loadClient
 * and uploadImage drive isLoading and error, while loadImages only fills images and logs failures.
 * deleteImage reloads images using the client held in client, so the list refreshes only after
 * loadClient has succeeded.
 */
package com.zentalix.blizzard.ui.clients

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.ClientImage
import com.zentalix.blizzard.data.repository.ClientsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class ClientDetailViewModel @Inject constructor(
    private val clientsRepository: ClientsRepository
) : ViewModel() {
    
    /**
     * Stays null until a loadClient call succeeds; a failed call leaves the previous value in
     * place.
     */
    private val _client = MutableLiveData<Client?>()
    val client: LiveData<Client?> = _client
    
    private val _images = MutableLiveData<List<ClientImage>>()
    val images: LiveData<List<ClientImage>> = _images
    
    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading
    
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error
    
    fun loadClient(clientId: Int) {
        viewModelScope.launch {
            // Set before the request and cleared in both branches, so a spinner bound to isLoading
            // stops on success and on failure alike.
            _isLoading.value = true
            _error.value = null
            
            clientsRepository.getClient(clientId)
                .onSuccess { client ->
                    _client.value = client
                    _isLoading.value = false
                }
                .onFailure { exception ->
                    // Ignore cancellations - they're expected when coroutines are cancelled
                    if (exception !is CancellationException && 
                        !(exception.message?.contains("cancelled", ignoreCase = true) == true)) {
                        // Failures that are a CancellationException, or whose message contains
                        // "cancelled" in any letter case, are dropped silently; only other
                        // failures reach error and the log.
                        _error.value = exception.message ?: "Failed to load client"
                        Log.e("ClientDetailViewModel", "Error loading client", exception)
                    }
                    _isLoading.value = false
                }
        }
    }
    
    /**
     * Leaves isLoading and error untouched, so an image failure shows nothing on screen and images
     * keeps its earlier list.
     */
    fun loadImages(clientId: Int) {
        viewModelScope.launch {
            clientsRepository.getClientImages(clientId)
                .onSuccess { images ->
                    _images.value = images
                }
                .onFailure { exception ->
                    // Handle error - don't set main error, just log
                    Log.e("ClientDetailViewModel", "Error loading images", exception)
                }
        }
    }
    
    fun deleteImage(imageId: Int) {
        viewModelScope.launch {
            // On success the refresh uses the id from client rather than one passed in; if no
            // client has loaded, nothing reloads.
            clientsRepository.deleteImage(imageId)
                .onSuccess {
                    // Reload images after deletion
                    _client.value?.let { client ->
                        loadImages(client.id)
                    }
                }
                .onFailure { exception ->
                    _error.value = exception.message ?: "Failed to delete image"
                }
        }
    }
    
    fun uploadImage(clientId: Int, imagePath: String, imageType: String = "general", description: String? = null) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            clientsRepository.uploadImage(clientId, imagePath, imageType, description)
                .onSuccess {
                    // Cleared before loadImages starts, so the follow-up image fetch runs while
                    // isLoading is false.
                    _isLoading.value = false
                    // Reload images after successful upload
                    loadImages(clientId)
                }
                .onFailure { exception ->
                    _error.value = exception.message ?: "Failed to upload image"
                    _isLoading.value = false
                }
        }
    }
}
