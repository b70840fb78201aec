/*
 * Exposes a route-filtered client list to the UI through LiveData, along with a loading flag and a
 * nullable error message. loadClients first shows whatever the repository's flow currently holds,
 * then replaces it with the result of a direct repository fetch. searchClients waits 200 ms and
 * then fetches with a query. Both store their coroutine in the shared request job, and each call
 * cancels the previous one, so the newest call decides the final values. refreshClients just
 * reruns loadClients.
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class ClientsViewModel @Inject constructor(
    private val clientsRepository: ClientsRepository
) : ViewModel() {

    private val _clients = MutableLiveData<List<Client>>()
    val clients: LiveData<List<Client>> = _clients
    
    private val _isLoading = MutableLiveData<Boolean>(false)
    val isLoading: LiveData<Boolean> = _isLoading
    
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error
    
    /**
     * Holds the most recently launched coroutine from either loadClients or searchClients, so the
     * next call of either one can cancel it.
     */
    private var request: Job? = null
    
    fun loadClients(selectedRoutes: Set<String> = emptySet()) {
        // Cancel any in-flight request before starting a new one.
        request?.cancel()
        request = viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so direct value assignment works here.
            // Clearing error stops an earlier failure from staying visible during the new load.
            _isLoading.value = true
            _error.value = null
            
            // FAST PATH: serve cached data immediately.
            val cached = clientsRepository.getClientsByRoutesFlow(selectedRoutes).first()
            // An empty cache leaves the previous list on screen instead of blanking it until the
            // fetch returns.
            if (cached.isNotEmpty()) {
                _clients.value = cached
            }
            
            // Hydration: load from the repository and update when it arrives.
            val result = clientsRepository.getClientsByRoutes(selectedRoutes)
            // ensureActive throws CancellationException if this job was cancelled during the
            // fetch. A superseded load therefore ends here and does not write its result over the
            // newer request's.
            ensureActive() // exit if cancelled while we were waiting
            result
                .onSuccess { freshClients ->
                    _clients.value = freshClients
                    _isLoading.value = false
                    _error.value = null
                }
                .onFailure { exception ->
                    // Cancellation is an expected event, not a user-facing error.
                    val isCancelled = exception is CancellationException ||
                            exception.message?.contains("Job was cancelled", ignoreCase = true) == true
                    if (!isCancelled) {
                        _error.value = exception.message ?: "Failed to load clients"
                        Log.e("ClientsViewModel", "Error loading clients", exception)
                    }
                    // The loading flag is cleared on both branches. Any cached list shown earlier
                    // stays visible alongside the error.
                    _isLoading.value = false
                    // Cached data (if any) is already displayed.
                }
        }
    }
    
    fun searchClients(query: String, selectedRoutes: Set<String> = emptySet()) {
        // Cancel previous request before starting new search
        request?.cancel()
        request = viewModelScope.launch {
            // Debounce: wait 200ms so rapid keystrokes don't each trigger a search
            delay(200)
            // The loading flag is raised only after the debounce, so it is not shown while
            // keystrokes are still arriving.
            _isLoading.value = true
            _error.value = null
            
            val result = clientsRepository.getClientsByRoutes(selectedRoutes, query)
            ensureActive() // exit if cancelled while we were waiting
            result
                .onSuccess { searchedClients ->
                    _clients.value = searchedClients
                    _isLoading.value = false
                    _error.value = null
                }
                .onFailure { exception ->
                    val isCancelled = exception is CancellationException ||
                            exception.message?.contains("Job was cancelled", ignoreCase = true) == true
                    if (!isCancelled) {
                        _error.value = exception.message ?: "Search failed"
                        Log.e("ClientsViewModel", "Error searching clients", exception)
                    }
                    _isLoading.value = false
                }
        }
    }
    
    /**
     * Like loadClients, this also cancels any pending search job.
     */
    fun refreshClients(selectedRoutes: Set<String> = emptySet()) {
        loadClients(selectedRoutes)
    }
}
