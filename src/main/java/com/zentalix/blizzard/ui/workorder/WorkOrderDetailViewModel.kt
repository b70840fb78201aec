/*
 * Backs a work-order screen for one job, with each piece of state held in a private
 * MutableLiveData that the UI reads through a read-only LiveData. loadJob must run first: it
 * fetches the job and client, derives the default depth band and, for quantity-priced scopes,
 * seeds a zeroed quantity map. startWork, pauseWork, resumeWork and updateElapsedTime run a
 * wall-clock timer that leaves out paused spans, and startWork also marks the job in process and
 * saves a draft. Service choices are made by checkbox or by quantity, each with a completion
 * percentage. completeWork checks them, builds the service rows, saves the order and then marks
 * the job done.
 */
package com.zentalix.blizzard.ui.workorder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.model.Service
import com.zentalix.blizzard.data.model.WorkOrder
import com.zentalix.blizzard.data.model.WorkOrderService
import com.zentalix.blizzard.data.repository.JobsRepository
import com.zentalix.blizzard.data.repository.WorkOrderRepository
import com.zentalix.blizzard.util.BrandUi
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class WorkOrderDetailViewModel @Inject constructor(
    private val jobsRepository: JobsRepository,
    private val workOrderRepository: WorkOrderRepository,
) : ViewModel() {
    
    private val _job = MutableLiveData<Job?>()
    val job: LiveData<Job?> = _job
    
    private val _client = MutableLiveData<Client?>()
    val client: LiveData<Client?> = _client
    
    private val _isWorkStarted = MutableLiveData(false)
    val isWorkStarted: LiveData<Boolean> = _isWorkStarted
    
    private val _isPaused = MutableLiveData(false)
    val isPaused: LiveData<Boolean> = _isPaused
    
    private val _elapsedTime = MutableLiveData(0L)
    val elapsedTime: LiveData<Long> = _elapsedTime
    
    /**
     * Holds service ids; in quantity mode setQuantity rebuilds it from every id whose quantity is
     * above zero.
     */
    private val _selectedServices = MutableLiveData<Set<Int>>(emptySet())
    val selectedServices: LiveData<Set<Int>> = _selectedServices

    /** serviceId -> quantity */
    private val _quantities = MutableLiveData<Map<Int, Int>>(emptyMap())
    val quantities: LiveData<Map<Int, Int>> = _quantities

    /** serviceId -> completion % */
    private val _completionPct = MutableLiveData<Map<Int, Int>>(emptyMap())
    val completionPct: LiveData<Map<Int, Int>> = _completionPct

    /**
     * Either "min-max" or "min+" in whole inches; loadJob overwrites it from the job, and
     * completeWork parses it with parseDepthBand.
     */
    private val _depthBand = MutableLiveData("0-4")
    val depthBand: LiveData<String> = _depthBand

    private val _uploadedImages = MutableLiveData<List<String>>(emptyList())
    val uploadedImages: LiveData<List<String>> = _uploadedImages
    
    private val _notes = MutableLiveData("")
    val notes: LiveData<String> = _notes
    
    private val _saveResult = MutableLiveData<Result<Boolean>>()
    val saveResult: LiveData<Result<Boolean>> = _saveResult
    
    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading
    
    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error
    
    /**
     * Epoch milliseconds from System.currentTimeMillis(): startWork sets workStartTime, pauseWork
     * stamps pausedTime, and resumeWork adds each finished pause to totalPausedTime.
     */
    private var workStartTime = 0L
    private var pausedTime = 0L
    private var totalPausedTime = 0L
    
    /**
     * Load job data and associated client from repository
     */
    fun loadJob(jobId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears any earlier message so a stale error does not outlive a new load.
            _error.value = null
            if (jobId <= 0) {
                _error.value = "Invalid site"
                _isLoading.value = false
                return@launch
            }

            val result = jobsRepository.getJob(jobId)
            // getJob yields a job and client pair. With a default depth of 2.0 to 6.0 the band
            // becomes "2-6"; with no max it becomes "2+"; a null min counts as 0.
            result.fold(
                onSuccess = { (job, client) ->
                    _job.value = job
                    _client.value = client
                    val dMin = job.defaultDepthMinIn ?: 0.0
                    val dMax = job.defaultDepthMaxIn
                    _depthBand.value =
                        if (dMax == null) "${dMin.toInt()}+" else "${dMin.toInt()}-${dMax.toInt()}"
                    // Initialize quantity map for quantity-pricing scopes
                    if (usesQuantityPricing(job.services)) {
                        // Each logical service with an id starts at quantity 0, and the selection
                        // is emptied, so nothing counts as chosen until a quantity is set.
                        val map = mutableMapOf<Int, Int>()
                        logicalServices(job.services).forEach { svc ->
                            svc.id?.let { map[it] = 0 }
                        }
                        _quantities.value = map
                        _selectedServices.value = emptySet()
                    }
                    _isLoading.value = false
                },
                onFailure = { exception ->
                    _error.value = exception.message ?: "Couldn't load site"
                    _isLoading.value = false
                }
            )
        }
    }
    
    /**
     * Start work timer. Sets an error message if the job hasn't loaded yet.
     */
    fun startWork() {
        // Without a loaded job there is no id for the status update or the draft, so the timer is
        // not started.
        val currentJob = _job.value ?: run {
            _error.value = "Site not loaded yet"
            return
        }
        // Resetting totalPausedTime keeps pauses from an earlier run out of the new elapsed time.
        workStartTime = System.currentTimeMillis()
        totalPausedTime = 0L
        _isWorkStarted.value = true
        _isPaused.value = false

        // Starting work flips the job status to "in_process".
        viewModelScope.launch {
            // Falls back from id to jobId, then to 0, which the check below rejects and which
            // undoes the started flag.
            val jobId = currentJob.id ?: currentJob.jobId ?: 0
            if (jobId <= 0) {
                _error.value = "Invalid site"
                _isWorkStarted.value = false
                return@launch
            }
            workOrderRepository.updateJobStatus(jobId, "in_process")

            // Create a draft work order (no services or photos yet).
            val draft = WorkOrder(
                id = null,
                workOrderNumber = null,
                jobId = jobId,
                startedAt = workStartTime,
                completedAt = null,
                notes = null,
                status = "processing",
                services = emptyList(),
                images = emptyList()
            )
            // A successful draft save needs no UI change; a failure only shows a message, and the
            // timer keeps running.
            workOrderRepository.saveWorkOrder(draft, emptyList(), emptyList()).fold(
                onSuccess = { },
                onFailure = { throwable ->
                    _error.value =
                        throwable.message ?: "Couldn't start work (will retry when online)"
                }
            )
        }
    }
    
    /**
     * Pause work timer
     */
    fun pauseWork() {
        // Pausing only while running and not already paused keeps a second tap from moving
        // pausedTime forward and losing part of the pause.
        if (_isWorkStarted.value == true && _isPaused.value == false) {
            pausedTime = System.currentTimeMillis()
            _isPaused.value = true
        }
    }
    
    /**
     * Resume work timer
     */
    fun resumeWork() {
        if (_isPaused.value == true) {
            // Paused at 10,000 ms and resumed at 13,000 ms adds 3,000 ms, which updateElapsedTime
            // then subtracts.
            totalPausedTime += System.currentTimeMillis() - pausedTime
            _isPaused.value = false
        }
    }
    
    /**
     * Update elapsed time
     */
    fun updateElapsedTime() {
        // The caller must invoke this repeatedly, because nothing here ticks. Started at 0 with
        // 15,000 ms paused, a call at 60,000 ms publishes 45,000. While paused the value stays
        // frozen.
        if (_isWorkStarted.value == true && _isPaused.value == false) {
            val currentTime = System.currentTimeMillis()
            val elapsed = currentTime - workStartTime - totalPausedTime
            _elapsedTime.value = elapsed
        }
    }
    
    /**
     * Toggle service selection (checkbox). When enabled, default completion to
     * 100% unless the user already set something explicitly.
     */
    fun toggleService(serviceId: Int) {
        val currentServices = _selectedServices.value ?: emptySet()
        if (currentServices.contains(serviceId)) {
            _selectedServices.value = currentServices - serviceId
        } else {
            _selectedServices.value = currentServices + serviceId
            val cp = _completionPct.value ?: emptyMap()
            if (!cp.containsKey(serviceId)) {
                _completionPct.value = cp + (serviceId to 100)
            }
        }
    }

    /** Set quantity for an item (clamped to 0..99); keeps selection in sync. */
    fun setQuantity(serviceId: Int, qty: Int) {
        // Adjusting 99 by +1 gives 100, which clamps to 99; adjusting 0 by -1 clamps to 0.
        val clamped = qty.coerceIn(0, 99)
        val newMap = (_quantities.value ?: emptyMap()).toMutableMap()
        newMap[serviceId] = clamped
        _quantities.value = newMap
        // Recomputed from the whole map, so a quantity of 0 deselects a service and any positive
        // quantity selects it.
        _selectedServices.value = newMap.filterValues { it > 0 }.keys
        if (clamped > 0) {
            val cp = _completionPct.value ?: emptyMap()
            if (!cp.containsKey(serviceId)) {
                _completionPct.value = cp + (serviceId to 100)
            }
        }
    }

    /** Increment/decrement quantity. */
    fun adjustQuantity(serviceId: Int, delta: Int) {
        // An id missing from the map counts as quantity 0.
        val current = (_quantities.value ?: emptyMap())[serviceId] ?: 0
        setQuantity(serviceId, current + delta)
    }
    
    /**
     * Set depth band
     */
    fun setDepthBand(band: String) {
        _depthBand.value = band
    }

    /** Set completion % for a service (25, 50, 75 or 100; anything else becomes 100). */
    fun setCompletionPct(serviceId: Int, pct: Int) {
        // For example, 30 becomes 100, while 50 is kept.
        val safe = when (pct) {
            25, 50, 75, 100 -> pct
            else -> 100
        }
        val cp = _completionPct.value ?: emptyMap()
        _completionPct.value = cp + (serviceId to safe)
    }

    /** Does this scope use quantity pricing instead of checkboxes? */
    fun usesQuantityPricing(services: List<Service>?): Boolean {
        // A null enabled flag counts as enabled and only 0 disables a row; a null list means no
        // quantity pricing.
        val list = services?.filter { (it.enabled ?: 1) != 0 } ?: return false
        // Any enabled depth_band row forces checkbox mode, even if other rows could be counted.
        if (list.any { it.pricingMode == "depth_band" }) return false
        // A scope whose enabled rows are all mobilization rows gives false.
        return list.any { it.pricingMode != "depth_band" && !it.isMobilization }
    }

    /** Does this scope have depth-band pricing rows? */
    fun usesDepthPricing(services: List<Service>?): Boolean =
        services?.any { (it.enabled ?: 1) != 0 && it.pricingMode == "depth_band" } ?: false

    /**
     * Collapse job pricing rows to one logical service each.
     * - Mobilization rows are dropped.
     * - Checkbox mode: one row per depth-band family; others kept as-is.
     */
    fun logicalServices(services: List<Service>?): List<Service> {
        val all = services?.filter { (it.enabled ?: 1) != 0 } ?: return emptyList()
        // The mode is judged on the full list, including the mobilization rows skipped below.
        val qtyMode = usesQuantityPricing(services)
        val out = mutableListOf<Service>()
        val seenFamily = mutableSetOf<String>()
        for (svc in all) {
            if (svc.isMobilization) continue
            val band = svc.pricingMode == "depth_band"
            val fam = svc.family
            // In checkbox mode only the first depth_band row of each non-blank family is kept,
            // since a repeated add returns false. For rows A and B in family "plow" and C in
            // "salt", the output is A and C; depth_band rows with a blank family are each kept.
            if (!qtyMode && band && !fam.isNullOrBlank()) {
                if (seenFamily.add(fam)) out.add(svc)
                continue
            }
            out.add(svc)
        }
        return out
    }

    /**
     * The "+" case is checked first: "4+" gives 4.0 and null, "x+" gives 0.0 and null, "2-6" gives
     * 2.0 and 6.0, "3-" gives 3.0 and null, and a string with neither sign gives 0.0 and 4.0.
     */
    private fun parseDepthBand(band: String): Pair<Double, Double?> = when {
        band.endsWith("+") -> band.removeSuffix("+").toDoubleOrNull()?.let { it to null } ?: (0.0 to null)
        band.contains("-") -> {
            val parts = band.split("-", limit = 2)
            (parts[0].toDoubleOrNull() ?: 0.0) to parts.getOrNull(1)?.toDoubleOrNull()
        }
        else -> 0.0 to 4.0
    }
    
    /**
     * Add uploaded image
     */
    fun addImage(imagePath: String) {
        val currentImages = _uploadedImages.value ?: emptyList()
        // The same path can be added twice, and removeImage then drops every copy.
        _uploadedImages.value = currentImages + imagePath
    }
    
    /**
     * Remove uploaded image
     */
    fun removeImage(imagePath: String) {
        val currentImages = _uploadedImages.value ?: emptyList()
        _uploadedImages.value = currentImages.filter { it != imagePath }
    }
    
    /**
     * Set notes
     */
    fun setNotes(notes: String) {
        _notes.value = notes
    }
    
    /**
     * Cancel work
     */
    fun cancelWork() {
        // Clears the timer, selection, quantities, photos and notes; completion percentages, depth
        // band and the start timestamp stay as they were.
        _isWorkStarted.value = false
        _isPaused.value = false
        _elapsedTime.value = 0L
        _selectedServices.value = emptySet()
        _quantities.value = emptyMap()
        _uploadedImages.value = emptyList()
        _notes.value = ""
        // Set the job status back to "waiting". The screen closes right after this call, which
        // clears viewModelScope, so the update runs as NonCancellable to still reach the server.
        _job.value?.let { cur ->
            viewModelScope.launch {
                // Uses the same id fallback as startWork, ending at 0.
                val jid = cur.id ?: cur.jobId ?: 0
                withContext(NonCancellable) { workOrderRepository.updateJobStatus(jid, "waiting") }
            }
        }
    }
    
    /**
     * Complete work and save work order. Fails if no services are selected,
     * or if a selected service requires a photo and none was added.
     */
    fun completeWork() {
        // Returns without setting saveResult when no job has loaded.
        val job = _job.value ?: return
        val photos = _uploadedImages.value ?: emptyList()

        val qtyMode = usesQuantityPricing(job.services)
        val qtyMap = _quantities.value ?: emptyMap()
        // In quantity mode the selection comes from positive quantities rather than from the
        // checkbox set.
        val selected: Set<Int> = if (qtyMode) {
            qtyMap.filterValues { it > 0 }.keys
        } else {
            _selectedServices.value ?: emptySet()
        }
        // Only ids of logical services count, so mobilization rows and collapsed depth-band rows
        // never qualify even if their ids were selected.
        val logicalSelected = logicalServices(job.services).filter { svc ->
            val id = svc.id ?: return@filter false
            selected.contains(id)
        }

        if (logicalSelected.isEmpty()) {
            _saveResult.value = Result.failure(
                Exception(if (qtyMode) "Set quantity on at least one service" else "Select at least one service to log")
            )
            return
        }

        // A null requirePhoto counts as required, because the elvis result is compared with 0.
        val needPhoto = logicalSelected.any { it.requirePhoto ?: 1 != 0 }
        if (needPhoto && photos.isEmpty()) {
            _saveResult.value = Result.failure(Exception("At least one photo is required for the selected services"))
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            val pctMap = _completionPct.value ?: emptyMap()
            // Depth is recorded only when the scope has depth_band rows and
            // BrandUi.showsSnowDepth() returns true; otherwise band and both depth values stay
            // null.
            val depth = usesDepthPricing(job.services) && BrandUi.showsSnowDepth()
            val band = if (depth) (_depthBand.value ?: "0-4") else null
            val snow = band?.let { parseDepthBand(it) }

            val workOrderServices = logicalSelected.map { service ->
                val sid = service.id
                // Quantity mode uses the stored quantity, or 1 if it is missing; checkbox mode
                // always uses 1.0.
                val qty = if (qtyMode) (sid?.let { qtyMap[it] } ?: 1).toDouble() else 1.0
                // Takes the first non-null price in this order, so a preview amount wins over the
                // estimate, unit price and invoice prices.
                val amount = service.previewAmount ?: service.estimatedQuote
                    ?: service.unitPrice
                    ?: service.invoicePlowPrice
                    ?: service.invoiceShovelPrice
                // A service with no stored percentage is logged at 100.
                WorkOrderService(
                    id = null,
                    workOrderId = null,
                    siteServiceId = sid,
                    serviceId = sid,
                    serviceType = service.serviceType,
                    amount = amount,
                    notes = null,
                    completionPct = sid?.let { pctMap[it] } ?: 100,
                    quantity = qty,
                )
            }
            
            // A job with neither id saves with jobId 0.
            val workOrder = WorkOrder(
                id = null,
                workOrderNumber = null,
                jobId = job.id ?: job.jobId ?: 0,
                startedAt = workStartTime,
                completedAt = System.currentTimeMillis(),
                notes = _notes.value,
                status = "completed",
                services = workOrderServices,
                images = photos,
                depthMinIn = snow?.first,
                depthMaxIn = snow?.second,
                depthBand = band
            )
            
            // On failure the labelled return leaves the coroutine, so the job is not marked done
            // and the loading flag is cleared here.
            workOrderRepository.saveWorkOrder(workOrder, workOrderServices, photos)
                .onFailure { error ->
                    _saveResult.value = Result.failure(error)
                    _isLoading.value = false
                    return@launch
                }

            // Completing work flips the job status to "done".
            val jid = job.id ?: job.jobId ?: 0
            // Runs only after a successful save; its own result is not checked before success is
            // posted.
            workOrderRepository.updateJobStatus(jid, "done")

            _saveResult.value = Result.success(true)
            _isLoading.value = false
        }
    }
    
}
