/*
 * Holds the supplies screen's state as StateFlows that the UI observes: the supply list, the
 * material names, bucket sizes, active users, a loading flag, an error message and a
 * removal-success flag. Each loader launches a coroutine in viewModelScope, calls
 * SuppliesRepository and writes the result into its flow. Failures of loadSupplies and logRemoval
 * are published through error, while failures loading bucket sizes or users are only logged. The
 * material filter given to loadSupplies is remembered, so a successful logRemoval reloads the same
 * filtered list. calculateTons reads the bucket sizes already loaded, so it returns 0.0 until
 * loadBucketSizes has succeeded.
 */
package com.zentalix.blizzard.ui.supplies

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zentalix.blizzard.data.model.Supply
import com.zentalix.blizzard.data.model.SupplyBucketSize
import com.zentalix.blizzard.data.model.User
import com.zentalix.blizzard.data.repository.SuppliesRepository
import com.zentalix.blizzard.util.SessionManager

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SuppliesViewModel @Inject constructor(
    private val suppliesRepository: SuppliesRepository,
    private val sessionManager: SessionManager
) : ViewModel() {

    private val _supplies = MutableStateFlow<List<Supply>>(emptyList())
    val supplies: StateFlow<List<Supply>> = _supplies.asStateFlow()

    private val _materials = MutableStateFlow<List<String>>(emptyList())
    val materials: StateFlow<List<String>> = _materials.asStateFlow()

    private val _bucketSizes = MutableStateFlow<List<SupplyBucketSize>>(emptyList())
    val bucketSizes: StateFlow<List<SupplyBucketSize>> = _bucketSizes.asStateFlow()

    private val _activeUsers = MutableStateFlow<List<User>>(emptyList())
    val activeUsers: StateFlow<List<User>> = _activeUsers.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _removalSuccess = MutableStateFlow(false)
    val removalSuccess: StateFlow<Boolean> = _removalSuccess.asStateFlow()

    // Track current filter state
    private var currentMaterialFilter: String? = null

    /**
     * The three loads start at construction as independent coroutines, so their results can arrive
     * in any order.
     */
    init {
        loadSupplies()
        loadBucketSizes()
        loadActiveUsers()
    }

    /**
     * Returns null when sessionManager reports no current user.
     */
    fun getCurrentUserId(): Int? {
        return sessionManager.getCurrentUser()?.id
    }

    fun loadSupplies(supplyType: String? = null) {
        // The filter is stored before the coroutine runs, so a later logRemoval reloads with this
        // filter even if this load fails.
        currentMaterialFilter = supplyType
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            val result = suppliesRepository.getSuppliesPage(supplyType)
            result.fold(
                onSuccess = { page ->
                    _supplies.value = page.supplies
                    // Only update materials if the API returned a non-empty list
                    // This preserves the materials list when filtering by material
                    if (page.materials.isNotEmpty()) {
                        _materials.value = page.materials
                    } else if (supplyType == null) {
                        // Only clear materials if we're not filtering
                        _materials.value = emptyList()
                    }
                    // If supplyType is not null and materials is empty, keep the existing materials
                    _isLoading.value = false
                },
                onFailure = { exception ->
                    _error.value = exception.message ?: "Failed to load supplies"
                    _isLoading.value = false
                    Log.e("SuppliesViewModel", "Error loading supplies", exception)
                }
            )
        }
    }

    /**
     * A failure leaves the previous bucket sizes in place and sets no error, so calculateTons
     * keeps using the last loaded list, which is empty if none loaded yet.
     */
    fun loadBucketSizes() {
        viewModelScope.launch {
            val result = suppliesRepository.getBucketSizes()
            result.fold(
                onSuccess = { sizes ->
                    _bucketSizes.value = sizes
                },
                onFailure = { exception ->
                    Log.e("SuppliesViewModel", "Error loading bucket sizes", exception)
                }
            )
        }
    }

    /**
     * As with bucket sizes, a failure keeps the previous user list and only logs.
     */
    fun loadActiveUsers() {
        viewModelScope.launch {
            val result = suppliesRepository.getActiveUsers()
            result.fold(
                onSuccess = { users ->
                    _activeUsers.value = users
                },
                onFailure = { exception ->
                    Log.e("SuppliesViewModel", "Error loading active users", exception)
                }
            )
        }
    }

    fun logRemoval(
        supplyId: Int,
        removalDate: String,
        removalTime: String?,
        bucketSizeId: Int,
        bucketCount: Double,
        userId: Int,
        notes: String?
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            // Resetting to false first means observers see true only once this particular removal
            // has succeeded.
            _removalSuccess.value = false

            val result = suppliesRepository.logRemoval(
                supplyId = supplyId,
                removalDate = removalDate,
                removalTime = removalTime,
                bucketSizeId = bucketSizeId,
                bucketCount = bucketCount,
                userId = userId,
                notes = notes
            )
            // On success isLoading is set false and then loadSupplies sets it true again for the
            // reload, so observers can see it drop briefly between the two.
            result.fold(
                onSuccess = {
                    _removalSuccess.value = true
                    _isLoading.value = false
                    // Reload with current filter to maintain the list
                    loadSupplies(currentMaterialFilter)
                },
                onFailure = { exception ->
                    _error.value = exception.message ?: "Failed to log removal"
                    _isLoading.value = false
                    Log.e("SuppliesViewModel", "Error logging removal", exception)
                }
            )
        }
    }

    /**
     * Because a StateFlow ignores assignment of an equal value, clearing lets the same error
     * message be emitted again on a later failure.
     */
    fun clearError() {
        _error.value = null
    }

    /**
     * Must be called after the UI handles a success; otherwise a later success would assign true
     * to a flow already true and emit nothing new.
     */
    fun clearRemovalSuccess() {
        _removalSuccess.value = false
    }

    /**
     * For a bucket size with tonsPerBucket 0.5 and bucketCount 3.0 the result is 1.5; an unknown
     * id, a count of zero or less, or bucket sizes not yet loaded give 0.0.
     */
    fun calculateTons(bucketSizeId: Int, bucketCount: Double): Double {
        val bucketSize = _bucketSizes.value.find { it.id == bucketSizeId }
        return if (bucketSize != null && bucketCount > 0) {
            bucketSize.tonsPerBucket * bucketCount
        } else {
            0.0
        }
    }
}
