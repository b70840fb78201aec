/*
 * Fetches the jobs of a single route from JobsRepository and publishes them, with a loading flag
 * and an error message, as LiveData for a route detail screen. Each loadRouteJobs call runs in
 * viewModelScope, sets loading and clears the error before fetching, then fills either jobs or
 * error.
 */
package com.zentalix.blizzard.ui.routes

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.repository.JobsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class RouteDetailViewModel @Inject constructor(
    private val jobsRepository: JobsRepository
) : ViewModel() {

    private val _jobs = MutableLiveData<List<Job>>()
    val jobs: LiveData<List<Job>> = _jobs

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading

    /**
     * Null means no error; each load resets it before fetching.
     */
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    fun loadRouteJobs(routeName: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            // Fetch jobs from repository
            val result = jobsRepository.getJobs(setOf(routeName))

            // The result maps route names to jobs; a route missing from the map shows as an empty
            // list, and on failure jobs keeps its previous value.
            result.fold(
                onSuccess = { jobsByRoute ->
                    _jobs.value = jobsByRoute[routeName] ?: emptyList()
                    _isLoading.value = false
                    _error.value = null
                },
                onFailure = { throwable ->
                    _error.value = throwable.message ?: "Failed to load sites"
                    _isLoading.value = false
                    Log.e("RouteDetailViewModel", "Error loading jobs", throwable)
                }
            )
        }
    }
}
