/*
 * Exposes jobs grouped in a map, a loading flag and an error message to the UI as LiveData.
 * loadJobs and searchJobs share the request slot, so starting either one cancels the other's
 * coroutine. updateJobSort saves a new order and then reloads through loadJobs.
 */
package com.zentalix.blizzard.ui.jobs

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.blizzard.data.repository.JobsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

@HiltViewModel
class JobsViewModel @Inject constructor(
	private val jobsRepository: JobsRepository,
) : ViewModel() {

    private val _jobsByRoute = MutableLiveData<Map<String, List<com.zentalix.blizzard.data.model.Job>>>()
    val jobsByRoute: LiveData<Map<String, List<com.zentalix.blizzard.data.model.Job>>> = _jobsByRoute

    private val _isLoading = MutableLiveData<Boolean>(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error
	/**
	 * Holds the coroutine from the latest loadJobs or searchJobs call, so a newer call can cancel
	 * an older one.
	 */
	private var request: Job? = null

    fun loadJobs(selectedRoutes: Set<String> = emptySet()) {
	    request?.cancel()
	    request = viewModelScope.launch {
		    _isLoading.value = true
		    _error.value = null
		    // Shows the first emission of the flow before the repository call finishes. An empty
		    // first emission is skipped, so the previous map stays on screen. isLoading stays true
		    // until the fold below runs.
		    jobsRepository.getJobsFlow(selectedRoutes)
			    .flowOn(Dispatchers.IO)
			    .first().let {
				    if (it.isNotEmpty()) {
					    _jobsByRoute.value = it
				    }
			    }
		    // Inside both callbacks, ensureActive throws if a newer call has cancelled this
		    // coroutine. A stale result then never overwrites newer data or flags.
		    jobsRepository.getJobs(selectedRoutes).fold(
			    onSuccess = {
				    ensureActive()
				    _jobsByRoute.value = it
				    _isLoading.value = false
				    _error.value = null
			    },
			    onFailure = {
				    ensureActive()
				    _error.value = it.message ?: "Failed to load sites"
				    _isLoading.value = false
				    Log.e("JobsViewModel", "Error loading jobs", it)
			    }
		    )
	    }
    }

    fun searchJobs(query: String, selectedRoutes: Set<String> = emptySet()) {
	    request?.cancel()
	    request = viewModelScope.launch {
		    // Debounces search. If keystrokes come at 0, 100 and 250 ms, the first two coroutines
		    // are cancelled during their delay, and only the third queries the repository, at 450
		    // ms.
		    delay(200)
		    _isLoading.value = true
		    _error.value = null

		    jobsRepository.searchJobs(query, selectedRoutes).fold(
			    onSuccess = {
				    ensureActive()
				    _jobsByRoute.value = it
				    _isLoading.value = false
				    _error.value = null
			    },
			    onFailure = {
				    ensureActive()
				    _error.value = it.message ?: "Search failed"
				    _isLoading.value = false
				    Log.e("JobsViewModel", "Error searching jobs", it)
			    }
		    )
	    }
    }

    fun updateJobSort(
        routeName: String,
        jobIds: List<Int>,
        selectedRoutes: Set<String> = emptySet()
    ) {
        // This coroutine is not stored in request, so a later load or search does not cancel the
        // save. On success, loadJobs cancels any running request and reloads.
        viewModelScope.launch {
            jobsRepository.updateJobSort(routeName, jobIds).fold(
                onSuccess = {
                    // Reload jobs to reflect new order
                    loadJobs(selectedRoutes)
                },
                onFailure = {
                    ensureActive()
                    _error.value = it.message ?: "Failed to update job order"
					Log.e("JobsViewModel", "Error updating job sort", it)
                }
            )
        }
    }

}
