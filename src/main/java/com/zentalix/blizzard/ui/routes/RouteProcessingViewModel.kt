/*
 * Loads one route's jobs from JobsRepository and publishes the job list, a (done, total) progress
 * pair, a loading flag and an error message through LiveData. Status updates and route resets go
 * through WorkOrderRepository and, on success, reload the route through loadJobsForRoute.
 * filterJobs works on the route remembered by the last loadJobsForRoute call, so it does nothing
 * until a load has run.
 */
package com.zentalix.blizzard.ui.routes

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.repository.JobsRepository
import com.zentalix.blizzard.data.repository.WorkOrderRepository
import com.zentalix.blizzard.util.SiteStatus
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class RouteProcessingViewModel @Inject constructor(
	private val jobsRepository: JobsRepository,
	private val workOrderRepository: WorkOrderRepository
) : ViewModel() {
	
	/**
	 * Holds only the latest load, so a new load cancels the previous one and an older response
	 * cannot overwrite the jobs of a newer route.
	 */
	private var routeRequestJob: kotlinx.coroutines.Job? = null
	/** The route last loaded, which filterJobs filters. */
	private var currentRoute: String? = null
	private val _progress = MutableLiveData(Pair(0, 0)) // (done, total)
	val progress: LiveData<Pair<Int, Int>> = _progress

	private val _jobs = MutableLiveData<List<Job>>()
	val jobs: LiveData<List<Job>> = _jobs

	private val _isLoading = MutableLiveData(false)
	val isLoading: LiveData<Boolean> = _isLoading

	private val _error = MutableLiveData<String?>()
	val error: LiveData<String?> = _error

	fun loadJobsForRoute(route: String) {
		currentRoute = route
		routeRequestJob?.cancel()
		routeRequestJob = viewModelScope.launch {
			_isLoading.value = true
			_error.value = null
			
			jobsRepository.getJobs(setOf(route))
				.onSuccess { jobsMap ->
					val allJobs = jobsMap[route] ?: emptyList()
					
					// Calculate progress - only count ACTIVE sites
					val activeJobs = allJobs.filter { it.isActive != 0 } // Active = NULL or non-zero
					// Total counts sites whose isActive is null or any non-zero value, while the
					// list below takes only null or 1, e.g. isActive values null, 1, 2, 0 give a
					// total of 3 but at most two listed sites.
					val total = activeJobs.size
					val done = activeJobs.count { SiteStatus.normalize(it.jobStatus) == "done" }
					_progress.value = Pair(done, total)
					
					// Filter only active sites (is_active = 1 or NULL)
					val activeSites = allJobs.filter { 
						val status = SiteStatus.normalize(it.jobStatus)
						val isActiveSite = it.isActive == null || it.isActive == 1
						// The list also requires the normalized status to be in
						// SiteStatus.ACTIVE_DEFAULT, so it can be shorter than the progress total.
						SiteStatus.ACTIVE_DEFAULT.contains(status) && isActiveSite
					}
					_jobs.value = activeSites
					// Loading is cleared only after both progress and the list are published.
					_isLoading.value = false
				}
				.onFailure { e ->
					_error.value = e.message ?: "Failed to load sites"
					_isLoading.value = false
				}
		}
	}

	fun updateSiteStatus(jobId: Int, status: String, route: String) {
		viewModelScope.launch {
			// On success the flag stays true, because loadJobsForRoute sets it again and clears it
			// when the reload ends.
			_isLoading.value = true
			
			// Update job status
			workOrderRepository.updateJobStatus(jobId, status)
				.onSuccess { 
					// Reload jobs with active-only filter
					loadJobsForRoute(route)
				}
				.onFailure { e ->
					_error.value = e.message ?: "Failed to update site"
					_isLoading.value = false
				}
		}
	}

	/**
	 * Unlike a load, this changes neither isLoading nor progress.
	 */
	fun filterJobs(statuses: Set<String>) {
		viewModelScope.launch {
			// The route is the one last loaded, so a filter that emptied the list can be changed.
			val route = currentRoute ?: return@launch
			jobsRepository.getJobs(setOf(route))
				.onSuccess { jobsMap ->
					var allJobs = jobsMap[route] ?: emptyList()
					// Only show active sites in list
					allJobs = allJobs.filter { it.isActive == null || it.isActive == 1 }
					// An empty status set means no filter, not an empty list.
					val filteredJobs = if (statuses.isEmpty()) {
						allJobs
					} else {
						allJobs.filter { SiteStatus.matchesFilter(it.jobStatus, statuses) }
					}
					_jobs.value = filteredJobs
				}
				.onFailure { e ->
					_error.value = e.message ?: "Couldn't refresh route sites"
				}
		}
	}
	
	fun resetRoute(route: String) {
		viewModelScope.launch {
			// As with updateSiteStatus, loading stays on through the reload that follows a
			// successful reset.
			_isLoading.value = true
			
			// Reset route status first
			workOrderRepository.resetRouteStatus(route)
				.onSuccess { 
					// Reload jobs with active-only filter
					loadJobsForRoute(route)
				}
				.onFailure { e ->
					_error.value = e.message ?: "Failed to reset route"
					_isLoading.value = false
				}
		}
	}
}
