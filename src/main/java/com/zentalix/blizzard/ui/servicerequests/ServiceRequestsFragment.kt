/*
 * Builds a service-request screen entirely in code: filter chips, a progress bar, a list and an
 * empty-state panel, stacked vertically. The chip listeners keep one status filter in
 * currentFilter and ask the view model to reload for it. onViewCreated observes the view model's
 * LiveData for the list, the loading flag, errors and status-update results. Adapter buttons send
 * "processing" or "completed" to the view model, the latter only after a confirmation dialog.
 * onCreateView must assign every lateinit view before the observers in onViewCreated use them.
 */
package com.zentalix.blizzard.ui.servicerequests

import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zentalix.blizzard.data.model.ServiceRequest
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(Fragment::class)
class ServiceRequestsFragment : Hilt_ServiceRequestsFragment() {
    
    private val viewModel: ServiceRequestsViewModel by viewModels()
    private lateinit var chipGroup: ChipGroup
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyState: LinearLayout
    private lateinit var serviceRequestsAdapter: ServiceRequestsAdapter
    
    /**
     * Passed unchanged to the view model on every reload, and null stands for the All chip; the
     * starting value must agree with which chip starts checked.
     */
    private var currentFilter: String? = "pending" // Default to pending filter
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        
        // ChipGroup for filters
        chipGroup = ChipGroup(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(16, 16, 16, 8)
            // Multiple selection is left on, so the listeners below enforce one checked chip by
            // hand and the chip group plays no part in it.
            isSingleSelection = false
        }

        // Chips are declared up front so each listener can reach the others
        lateinit var allChip: Chip
        lateinit var pendingChip: Chip
        lateinit var processingChip: Chip
        lateinit var completedChip: Chip
        
        // Add "All" chip
        allChip = Chip(requireContext()).apply {
            text = "All"
            isCheckable = true
            isChecked = false
            // Only the checked transition is handled, so tapping All off leaves currentFilter and
            // the list as they are.
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    currentFilter = null
                    // currentFilter is cleared before the other chips are unchecked, so their
                    // listeners skip their else branches and only this listener reloads.
                    pendingChip.isChecked = false
                    processingChip.isChecked = false
                    completedChip.isChecked = false
                    loadServiceRequests()
                }
            }
        }
        chipGroup.addView(allChip)
        
        // Add status chips
        pendingChip = Chip(requireContext()).apply {
            text = "Pending"
            isCheckable = true
            // This is set before a listener is attached, so it fires nothing; the first load comes
            // from onViewCreated instead.
            isChecked = true // Default selection
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    currentFilter = "pending"
                    // Example: with Pending active, tapping Processing sets currentFilter to
                    // "processing", then unchecks Pending, whose listener sees a filter other than
                    // "pending" and does nothing, giving one reload for "processing".
                    allChip.isChecked = false
                    processingChip.isChecked = false
                    completedChip.isChecked = false
                    loadServiceRequests()
                } else if (currentFilter == "pending") {
                    currentFilter = null
                    allChip.isChecked = true
                    loadServiceRequests()
                }
            }
        }
        chipGroup.addView(pendingChip)
        
        // Same pattern as Pending, keyed on "processing"; the else branch fires only when this
        // chip was the active filter.
        processingChip = Chip(requireContext()).apply {
            text = "Processing"
            isCheckable = true
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    currentFilter = "processing"
                    allChip.isChecked = false
                    pendingChip.isChecked = false
                    completedChip.isChecked = false
                    loadServiceRequests()
                } else if (currentFilter == "processing") {
                    currentFilter = null
                    allChip.isChecked = true
                    loadServiceRequests()
                }
            }
        }
        chipGroup.addView(processingChip)
        
        // Same pattern keyed on "completed".
        completedChip = Chip(requireContext()).apply {
            text = "Completed"
            isCheckable = true
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    currentFilter = "completed"
                    allChip.isChecked = false
                    pendingChip.isChecked = false
                    processingChip.isChecked = false
                    loadServiceRequests()
                } else if (currentFilter == "completed") {
                    currentFilter = null
                    allChip.isChecked = true
                    loadServiceRequests()
                }
            }
        }
        chipGroup.addView(completedChip)
        
        rootView.addView(chipGroup)
        
        // ProgressBar
        progressBar = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.CENTER
                setMargins(0, 20, 0, 0)
            }
            // Starts hidden and is shown only by the isLoading observer.
            visibility = View.GONE
        }
        rootView.addView(progressBar)
        
        // RecyclerView
        recyclerView = RecyclerView(requireContext()).apply {
            // Zero height with weight 1 lets the list take whatever space is left below the chips
            // and progress bar.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            setPadding(16, 8, 16, 16)
            layoutManager = LinearLayoutManager(requireContext())
        }
        rootView.addView(recyclerView)

        // Empty state
        emptyState = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Full height here is usable because updateEmptyState shows either this panel or the
            // list, never both at once.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(32, 32, 32, 32)
            visibility = View.GONE
        }
        val title = TextView(requireContext()).apply {
            text = "No service requests found"
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 8) }
        }
        emptyState.addView(title)

        val subtitle = TextView(requireContext()).apply {
            text = "Try adjusting your filters"
            textSize = 14f
            setTextColor(UiColors.secondaryText(requireContext()))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        emptyState.addView(subtitle)
        rootView.addView(emptyState)
        
        // Initialize adapter
        serviceRequestsAdapter = ServiceRequestsAdapter(
            onAcknowledgeClick = { request: ServiceRequest ->
                viewModel.updateServiceRequestStatus(request.id, "processing")
            },
            onCompleteClick = { request: ServiceRequest ->
                // Show confirmation dialog
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Mark as Completed")
                    .setMessage("Are you sure you want to mark this service request as completed?")
                    .setPositiveButton("Yes") { _, _ ->
                        viewModel.updateServiceRequestStatus(request.id, "completed")
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        )
        // The adapter callbacks only ask the view model to change a status; the updated list and
        // the toast come back through the observers in onViewCreated. Acknowledge goes straight to
        // "processing", while Complete waits for the dialog's Yes.
        recyclerView.adapter = serviceRequestsAdapter
        
        return rootView
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Observe service requests
        viewModel.serviceRequests.observe(viewLifecycleOwner) { serviceRequests ->
            Log.d("ServiceRequestsFragment", "Received ${serviceRequests.size} service requests")
            serviceRequestsAdapter.submitList(serviceRequests)
            // The empty panel is re-evaluated only when a new list arrives, not when the loading
            // flag changes.
            updateEmptyState(serviceRequests.isEmpty())
        }
        
        // Observe loading state
        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
        
        // Observe errors
        viewModel.error.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                // A null error value is skipped, so no toast appears for it.
                Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
            }
        }
        
        // Observe status update results
        viewModel.updateStatusResult.observe(viewLifecycleOwner) { result ->
            result?.let {
                // result is a Kotlin Result, and a null value is ignored; with a failure whose
                // exception has no message, the template prints the text "null".
                if (it.isSuccess) {
                    Toast.makeText(requireContext(), "Status updated successfully", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), "Failed to update status: ${it.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        
        // Load service requests with the current filter
        loadServiceRequests()
    }
    
    private fun loadServiceRequests() {
        // Each chip change and the first view creation come through here, so the view model sees
        // the latest currentFilter.
        viewModel.loadServiceRequests(currentFilter)
    }

    private fun updateEmptyState(isEmpty: Boolean) {
        // A null loading value counts as not loading, because only an explicit true matches.
        val isLoading = viewModel.isLoading.value == true
        // Example: an empty list that arrives while isLoading is true keeps this panel hidden and
        // the empty list showing. The same empty list with loading false swaps in the panel.
        emptyState.visibility = if (isEmpty && !isLoading) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isEmpty && !isLoading) View.GONE else View.VISIBLE
    }
}
