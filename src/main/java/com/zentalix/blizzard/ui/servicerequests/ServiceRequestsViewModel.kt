/*
 * Holds the service request list, a loading flag, an error message and the outcome of status
 * updates as read-only LiveData, each backed by a private mutable copy. A load runs the repository
 * query in viewModelScope and publishes either the items or a failure message. A status update
 * calls the repository and, on success, reloads the list using the filters saved by the last
 * loadServiceRequests call. If no load has run yet, both saved filters are null.
 */
package com.zentalix.blizzard.ui.servicerequests

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.blizzard.data.model.ServiceRequest
import com.zentalix.blizzard.data.repository.ServiceRequestsRepository
import kotlinx.coroutines.launch
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class ServiceRequestsViewModel @Inject constructor(
    private val serviceRequestsRepository: ServiceRequestsRepository
) : ViewModel() {

    private val _serviceRequests = MutableLiveData<List<ServiceRequest>>()
    val serviceRequests: LiveData<List<ServiceRequest>> = _serviceRequests

    private val _isLoading = MutableLiveData<Boolean>(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _updateStatusResult = MutableLiveData<Result<Boolean>>()
    val updateStatusResult: LiveData<Result<Boolean>> = _updateStatusResult

    /**
     * Both are null until loadServiceRequests first runs, and each later call replaces them, even
     * with nulls.
     */
    private var activeStatus: String? = null
    private var activeSearch: String? = null

    fun loadServiceRequests(status: String? = null, search: String? = null) {
        // Filters are kept so a reload after a status change uses the same status and search.
        activeStatus = status
        activeSearch = search
        viewModelScope.launch {
            _isLoading.value = true
            // A message left over from an earlier failure is cleared so it is not shown while this
            // request runs.
            _error.value = null

            // Only status and search are forwarded to the repository, and the two middle arguments
            // are always null.
            serviceRequestsRepository.getServiceRequests(status, null, null, search)
                .onSuccess { items ->
                    Log.d("ServiceRequestsVM", "Loaded ${items.size} service requests")
                    _isLoading.value = false
                    _serviceRequests.value = items
                    _error.value = null
                }
                .onFailure { throwable ->
                    val message = throwable.message ?: "Failed to load service requests"
                    Log.e("ServiceRequestsVM", "Error loading service requests: $message", throwable)
                    // On failure the previously published list is left in place, so only the error
                    // and loading values change.
                    _error.value = message
                    _isLoading.value = false
                }
        }
    }

    fun updateServiceRequestStatus(serviceRequestId: Int, status: String) {
        viewModelScope.launch {
            _isLoading.value = true

            serviceRequestsRepository.updateServiceRequestStatus(serviceRequestId, status)
                .onSuccess {
                    // The success result is posted before the reload starts. Loading briefly reads
                    // false, then the relaunched load sets it back to true.
                    _updateStatusResult.value = Result.success(true)
                    _isLoading.value = false
                    loadServiceRequests(activeStatus, activeSearch)
                }
                .onFailure { throwable ->
                    _updateStatusResult.value = Result.failure(throwable)
                    _isLoading.value = false
                    _error.value = throwable.message ?: "Failed to update service request status"
                    Log.e("ServiceRequestsVM", "Error updating service request status", throwable)
                }
        }
    }
}
