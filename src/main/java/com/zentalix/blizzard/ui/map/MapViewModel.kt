/*
 * Backs a map screen by loading or searching jobs through the repository, keeping only those that
 * pass an activity check and have usable coordinates, then refreshing crew positions, all
 * published as LiveData. loadJobs and searchJobs share one request slot, so starting either
 * cancels whichever coroutine is still running. Each request sets loading, clears the error,
 * fetches, filters or reports failure, and then calls loadCrewLocations. Crew positions are
 * fetched only while online, and any failure there leaves the previous crew list untouched.
 */
package com.zentalix.blizzard.ui.map

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.model.CrewLocation
import com.zentalix.blizzard.data.repository.JobsRepository
import com.zentalix.blizzard.util.NetworkStateMonitor
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@HiltViewModel
class MapViewModel @Inject constructor(
    private val jobsRepository: JobsRepository,
    private val apiService: BlizzardApiService,
    private val networkStateMonitor: NetworkStateMonitor
) : ViewModel() {

    private val _jobs = MutableLiveData<List<com.zentalix.blizzard.data.model.Job>>()
    val jobs: LiveData<List<com.zentalix.blizzard.data.model.Job>> = _jobs
    /**
     * Crew starts as an empty list so observers get a value before any fetch succeeds, while jobs
     * has no value until the first request finishes.
     */
    private val _crew = MutableLiveData<List<CrewLocation>>(emptyList())
    val crew: LiveData<List<CrewLocation>> = _crew

    private val _isLoading = MutableLiveData<Boolean>(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    /**
     * Holds the newest load or search coroutine, and each new call replaces it after cancelling
     * the old one.
     */
    private var request: Job? = null

    fun loadJobs(selectedRoutes: Set<String> = emptySet()) {
        request?.cancel()
        request = viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            val result = jobsRepository.getJobs(selectedRoutes)
            // Result.fold is inline, so ensureActive in each branch checks the launched coroutine
            // and stops a superseded request from publishing jobs or an error after the repository
            // returns.
            result.fold(
                onSuccess = { jobsMap ->
                    ensureActive()
                    // Flatten the map to get all jobs
                    val allJobs = jobsMap.values.flatten()
                    
                    // Filter out inactive jobs and jobs without location before showing them
                    // Active filter: show if is_active == 1 or not set, hide otherwise
                    val filteredJobs = allJobs.filter { job ->
                        val isJobActive = when (job.isActive) {
                            1 -> true   // Show if explicitly active
                            0 -> false  // Hide if inactive
                            null -> true  // Show if not set
                            else -> false  // Hide if any other value
                        }
                        // A coordinate of exactly 0.0 on either axis counts as missing, so a job
                        // at latitude 51.5 and longitude 0.0 is hidden just like one with a null
                        // longitude.
                        val hasLocation = job.latitude != null && job.longitude != null &&
                                         job.latitude != 0.0 && job.longitude != 0.0
                        isJobActive && hasLocation
                    }
                    
                    _jobs.value = filteredJobs
                    _isLoading.value = false
                    _error.value = null
                },
                onFailure = { error ->
                    ensureActive()
                    _error.value = error.message ?: "Failed to load sites"
                    _isLoading.value = false
                    Log.e("MapViewModel", "Error loading jobs", error)
                }
            )
            // Runs after both success and failure, so crew positions still refresh when jobs fail;
            // being inside the request coroutine, it is cancelled along with it.
            loadCrewLocations()
        }
    }

    fun searchJobs(query: String, selectedRoutes: Set<String> = emptySet()) {
        request?.cancel()
        request = viewModelScope.launch {
            // Debounces typing: a second call within 200 ms cancels this coroutine during the
            // delay, before loading is set or the repository is queried.
            delay(200)
            _isLoading.value = true
            _error.value = null

            val result = jobsRepository.searchJobs(query, selectedRoutes)
            result.fold(
                onSuccess = { jobsMap ->
                    ensureActive()
                    // Flatten the map to get all jobs
                    val allJobs = jobsMap.values.flatten()
                    
                    // Filter out inactive jobs and jobs without location, don't show them
                    // Active filter: show if is_active == 1 or not set, hide otherwise
                    val filteredJobs = allJobs.filter { job ->
                        val isJobActive = when (job.isActive) {
                            1 -> true   // Show if explicitly active
                            0 -> false  // Hide if inactive
                            null -> true  // Show if not set
                            else -> false  // Hide if any other value
                        }
                        val hasLocation = job.latitude != null && job.longitude != null &&
                                         job.latitude != 0.0 && job.longitude != 0.0
                        isJobActive && hasLocation
                    }
                    
                    _jobs.value = filteredJobs
                    _isLoading.value = false
                    _error.value = null
                },
                onFailure = { error ->
                    ensureActive()
                    _error.value = error.message ?: "Search failed"
                    _isLoading.value = false
                    Log.e("MapViewModel", "Error searching jobs", error)
                }
            )
            loadCrewLocations()
        }
    }

    /**
     * Silently skips the fetch when offline, on a non-successful HTTP response, on a null body or
     * on a false success flag, so _crew is only ever replaced by a complete successful result.
     */
    private suspend fun loadCrewLocations() {
        if (!networkStateMonitor.isCurrentlyOnline()) return

        try {
            val response = apiService.getCrewLocations(24)
            if (!response.isSuccessful) return
            val data = response.body() ?: return
            if (!data.success) return
            // Replaces the whole crew list rather than merging with the earlier one.
            _crew.value = data.items()
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancellation by a newer request ends the coroutine instead of being
            // logged as unavailable crew data by the catch below.
            throw cancellation
        } catch (e: Exception) {
            Log.w("MapViewModel", "Crew locations unavailable", e)
        }
    }
}
