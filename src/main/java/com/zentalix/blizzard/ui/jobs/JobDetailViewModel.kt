/*
 * Holds the state of a site detail screen as LiveData: the job, its client, the client's images, a
 * loading flag, an error message and the result of the last save. loadJob, loadClient and saveJob
 * each clear the error, raise isLoading and fold a repository Result into these fields. Successful
 * job or client loads chain into loadImages, and a successful save chains into loadJob. These
 * coroutines run independently and share isLoading and error, so whichever finishes last sets
 * those values.
 */
package com.zentalix.blizzard.ui.jobs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.ClientImage
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.repository.ClientsRepository
import com.zentalix.blizzard.data.repository.JobsRepository
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class JobDetailViewModel @Inject constructor(
    private val jobsRepository: JobsRepository,
    private val clientsRepository: ClientsRepository
) : ViewModel() {
    
    private val _job = MutableLiveData<Job?>()
    val job: LiveData<Job?> = _job
    
    private val _client = MutableLiveData<Client?>()
    val client: LiveData<Client?> = _client
    
    private val _images = MutableLiveData<List<ClientImage>>()
    val images: LiveData<List<ClientImage>> = _images
    
    private val _saveResult = MutableLiveData<Result<Boolean>>()
    val saveResult: LiveData<Result<Boolean>> = _saveResult
    
    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading
    
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error
    
    /**
     * A positive jobId fetches the job together with its client. Zero or a negative value treats
     * the screen as client-only, so loadJob(0, 7) just delegates to loadClient(7).
     */
    fun loadJob(jobId: Int, clientId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            if (jobId > 0) {
                jobsRepository.getJob(jobId).fold(
                    onSuccess = { (job, client) ->
                        _job.value = job
                        _client.value = client
                        _isLoading.value = false
                        loadImages(client.id)
                    },
                    onFailure = { e ->
                        _error.value = e.message ?: "Failed to load site"
                        _isLoading.value = false
                    }
                )
            } else {
                loadClient(clientId)
            }
        }
    }
    
    fun loadClient(clientId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            clientsRepository.getClient(clientId).fold(
                onSuccess = { client ->
                    _client.value = client
                    // Prefer the first nested job not marked inactive; otherwise fall back to the first one
                    val job = client.jobs?.firstOrNull { it.isActive != 0 } ?: client.jobs?.firstOrNull()
                    if (job != null) {
                        // The job is only assigned when one exists, so for a client without jobs
                        // any previously shown job stays in place.
                        _job.value = job
                    }
                    
                    _isLoading.value = false
                    
                    // Load client images using client ID
                    loadImages(clientId)
                },
                onFailure = { e ->
                    // Don't show error if it's a cancellation - that's normal during lifecycle
                    if (e is CancellationException || 
                        e.message?.contains("cancelled", ignoreCase = true) == true) {
                        // A cancellation is recognised by its exception type or by the word in its
                        // message. It only clears the loading flag and leaves error null.
                        _isLoading.value = false
                        return@fold
                    }
                    
                    _error.value = e.message ?: "Failed to load client"
                    _isLoading.value = false
                    android.util.Log.e("JobDetailViewModel", "Error loading client", e)
                }
            )
        }
    }
    
    /**
     * This does not touch isLoading or error. A failed image fetch is only logged, and images
     * keeps its previous list.
     */
    fun loadImages(clientId: Int) {
        viewModelScope.launch {
            clientsRepository.getClientImages(clientId).fold(
                onSuccess = { images ->
                    _images.value = images
                },
                onFailure = { e ->
                    // Log error but don't fail loading client details
                    android.util.Log.e("JobDetailViewModel", "Error loading images", e)
                }
            )
        }
    }
    
    /**
     * After a successful delete, the list is reloaded from the repository for the current client.
     * If no client is loaded yet, nothing is refreshed.
     */
    fun deleteImage(imageId: Int) {
        viewModelScope.launch {
            clientsRepository.deleteImage(imageId).fold(
                onSuccess = { _ ->
                    // Refresh images
                    _client.value?.let { client ->
                        loadImages(client.id)
                    }
                },
                onFailure = { e ->
                    _error.value = e.message ?: "Failed to delete image"
                }
            )
        }
    }
    
    fun saveJob(jobId: Int?, fields: Map<String, String>) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            jobsRepository.saveJob(jobId, fields).fold(
                onSuccess = { job ->
                    _saveResult.value = Result.success(true)
                    _isLoading.value = false
                    
                    // if we have a job ID and a client ID, refresh the job
                    val jobIdFromResponse = job.id ?: job.jobId
                    val clientIdFromResponse = job.clientId ?: _client.value?.id
                    
                    if (jobIdFromResponse != null && clientIdFromResponse != null) {
                        // The id is taken from id or else jobId, and the client from the response
                        // or else the loaded client; if either is missing, no reload happens. The
                        // reload sets isLoading back to true just after it was cleared.
                        loadJob(jobIdFromResponse, clientIdFromResponse)
                    }
                },
                onFailure = { e ->
                    _saveResult.value = Result.failure(e)
                    _error.value = e.message ?: "Failed to save site"
                    _isLoading.value = false
                }
            )
        }
    }
}
