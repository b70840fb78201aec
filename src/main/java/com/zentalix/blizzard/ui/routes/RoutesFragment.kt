/*
 * Builds a route-processing screen entirely in code: a card with a route picker and two action
 * buttons, then a loading spinner, a list of sites and an empty-state message. After the views
 * exist, the adapter and LiveData observers are wired, then routes are fetched from
 * RoutesRepository and the picker is filled, restoring the route remembered by SessionManager.
 * Picking a route, resuming and that restore each ask RouteProcessingViewModel to load jobs, and
 * its jobs, progress, error and isLoading streams drive what is visible. selectedRoute is shared
 * by the buttons, the long-press dialog and the jobs observer. Navigation swaps in detail
 * fragments through the activity's fragment manager.
 */
package com.zentalix.blizzard.ui.routes

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.model.Route
import com.zentalix.blizzard.data.repository.RoutesRepository
import com.zentalix.blizzard.util.SessionManager
import com.zentalix.blizzard.util.SiteStatus
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.launch

@AndroidEntryPoint(Fragment::class)
class RoutesFragment : Hilt_RoutesFragment() {

    /**
     * Scoped to this fragment and created lazily on first access, so it survives configuration
     * changes but not removal of the fragment.
     */
    private val routeProcessingViewModel: RouteProcessingViewModel by viewModels()
    @Inject lateinit var routesRepository: RoutesRepository
    @Inject lateinit var sessionManager: SessionManager

    /**
     * These views are assigned only in onCreateView; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var routeSpinner: Spinner
    private lateinit var manageButton: MaterialButton
    private lateinit var resetButton: MaterialButton
    private lateinit var routeProgress: TextView
    private lateinit var jobsRecyclerView: RecyclerView
    private lateinit var jobsAdapter: RouteProcessingJobsAdapter
    private lateinit var emptyState: LinearLayout
    private lateinit var progressBar: ProgressBar

    /**
     * Spinner positions are offset by one from this list because index 0 of the spinner holds the
     * placeholder row.
     */
    private var allRoutes: List<Route> = emptyList()
    /**
     * Null means no route is chosen; both buttons read it at click time and do nothing while it is
     * null.
     */
    private var selectedRoute: String? = null
    private var statusFilter: Set<String> = SiteStatus.ACTIVE_DEFAULT

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The order of the addView calls on root sets the screen from top to bottom: card,
        // progress bar, list, empty state.
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Top bar: route selector and actions
        val topCard = com.google.android.material.card.MaterialCardView(requireContext()).apply {
            // setMargins takes pixel values, not dp.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(16, 16, 16, 8) }
            cardElevation = 4f
        }

        val topContainer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }

        // Header with title and progress
        val headerLabel = TextView(requireContext()).apply {
            text = "Select Route"
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 8) }
        }
        topContainer.addView(headerLabel)

        // Left empty here; the progress observer fills it once the view model publishes a count.
        routeProgress = TextView(requireContext()).apply {
            textSize = 14f
            setTextColor(UiColors.secondaryText(requireContext()))
        }
        topContainer.addView(routeProgress)

        // Route selector spinner
        routeSpinner = Spinner(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 16)
            }
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Position 0 is the placeholder, so position 3 maps to allRoutes[2]; the
                // isNotEmpty check ignores selection events that fire before any routes have
                // arrived.
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (position > 0 && allRoutes.isNotEmpty()) {
                        selectedRoute = allRoutes[position - 1].routeName
                        // Storing the name lets onResume and setupRouteSpinner pick the same route
                        // again later.
                        sessionManager.saveLastSelectedRoute(selectedRoute!!)
                        routeProcessingViewModel.loadJobsForRoute(selectedRoute!!)
                        manageButton.isEnabled = true
                        resetButton.isEnabled = true
                        jobsRecyclerView.visibility = View.VISIBLE
                        emptyState.visibility = View.GONE
                    } else {
                        // The placeholder or an empty route list clears the selection and returns
                        // the screen to its prompt state.
                        selectedRoute = null
                        jobsRecyclerView.visibility = View.GONE
                        emptyState.visibility = View.VISIBLE
                        // The no-sites message may have replaced the prompt.
                        (emptyState.getChildAt(0) as? TextView)?.text = "Select a route to view sites"
                        manageButton.isEnabled = false
                        resetButton.isEnabled = false
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        topContainer.addView(routeSpinner)

        // Buttons row
        val buttonsRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Manage Route button
        manageButton = MaterialButton(requireContext()).apply {
            text = "Manage Route"
            // Stays disabled until a real route is picked, matching selectedRoute being null.
            isEnabled = false
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(0, 0, 8, 0)
            }
            setOnClickListener {
                selectedRoute?.let { route ->
                    navigateToRouteDetail(route)
                }
            }
        }
        buttonsRow.addView(manageButton)

        // Reset button
        resetButton = MaterialButton(requireContext(), null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = "Reset Route"
            isEnabled = false
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(8, 0, 0, 0)
            }
            setOnClickListener {
                selectedRoute?.let { route ->
                    showResetDialog(route)
                }
            }
        }
        buttonsRow.addView(resetButton)

        topContainer.addView(buttonsRow)
        topCard.addView(topContainer)
        root.addView(topCard)

        // Progress indicator
        progressBar = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
                setMargins(0, 20, 0, 0)
            }
            visibility = View.GONE
        }
        root.addView(progressBar)

        // Jobs list
        jobsRecyclerView = RecyclerView(requireContext()).apply {
            // Zero height with weight 1 makes the list take whatever space is left below the card
            // and progress bar.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            layoutManager = LinearLayoutManager(requireContext())
            visibility = View.GONE
        }
        root.addView(jobsRecyclerView)

        // Empty state
        emptyState = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            setPadding(32, 32, 32, 32)
        }

        // This TextView is child 0 of emptyState, which the spinner listener casts and rewrites
        // when the selection is cleared.
        val emptyText = TextView(requireContext()).apply {
            text = "Select a route to view sites"
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(UiColors.primaryText(requireContext()))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        emptyState.addView(emptyText)
        root.addView(emptyState)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // The adapter must exist before setupObservers, because the jobs observer calls submitList
        // on the lateinit jobsAdapter.
        setupJobsRecyclerView()

        setupObservers()
        
        // Load routes
        lifecycleScope.launch {
            // Launched on the fragment's lifecycleScope; on success the routes are stored and the
            // spinner filled, while on failure the spinner keeps no adapter and only a toast is
            // shown.
            routesRepository.getRoutes()
                .onSuccess { routes ->
                    allRoutes = routes
                    setupRouteSpinner()
                }
                .onFailure { exception ->
                    Toast.makeText(context, "Failed to load routes: ${exception.message}", Toast.LENGTH_LONG).show()
                }
        }
    }

    /**
     * Reloads jobs for the stored route each time the screen returns to the foreground, so status
     * changes made on pushed screens appear when coming back; blank or missing names are skipped.
     */
    override fun onResume() {
        super.onResume()
        // Reload jobs for the last selected route
        sessionManager.getLastSelectedRoute()?.let { route ->
            if (route.isNotBlank()) {
                routeProcessingViewModel.loadJobsForRoute(route)
            }
        }
    }

    private fun setupRouteSpinner() {
        // Builds the spinner rows with the placeholder first, e.g. routes A and B give ["-- Select
        // Route --", "A", "B"].
        val routeNames = listOf("-- Select Route --") + allRoutes.map { it.routeName }
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            routeNames
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        routeSpinner.adapter = adapter

        // Auto-select remembered route
        val lastRoute = sessionManager.getLastSelectedRoute()
        // A stored name that is no longer among the routes selects nothing; idx > 0 also rules out
        // a stored value equal to the placeholder text.
        if (lastRoute != null && routeNames.contains(lastRoute)) {
            val idx = routeNames.indexOf(lastRoute)
            if (idx > 0) {
                // Posting defers the selection until the spinner has processed its new adapter;
                // this block then sets the selection state and loads jobs itself, mirroring the
                // listener's success branch.
                routeSpinner.post {
                    routeSpinner.setSelection(idx, false)
                    selectedRoute = lastRoute
                    routeProcessingViewModel.loadJobsForRoute(lastRoute)
                    manageButton.isEnabled = true
                    resetButton.isEnabled = true
                    jobsRecyclerView.visibility = View.VISIBLE
                    emptyState.visibility = View.GONE
                }
            }
        }
    }

    private fun setupJobsRecyclerView() {
        jobsAdapter = RouteProcessingJobsAdapter(
            onJobClick = { job ->
                navigateToWorkOrder(job)
            },
            onJobLongClick = { job ->
                // Let the user pick a new status for the site
                val jobId = job.id ?: job.jobId
                val route = selectedRoute ?: job.route
                if (jobId == null || route == null) return@RouteProcessingJobsAdapter

                val options = arrayOf("Skip this site", "Reset to waiting", "Mark in process")
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(job.physicalAddress ?: "Site")
                    .setItems(options) { _, which ->
                        val newStatus = when (which) {
                            // The which index follows the options array order, so 0 maps to skip,
                            // 1 to waiting and anything else to in_process; reordering one
                            // requires reordering the other.
                            0 -> "skip"
                            1 -> "waiting"
                            else -> "in_process"
                        }
                        routeProcessingViewModel.updateSiteStatus(jobId, newStatus, route)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        )
        jobsRecyclerView.adapter = jobsAdapter
    }

    private fun setupObservers() {
        // progress holds a pair, e.g. (3, 10) shows "3 of 10 sites completed".
        routeProcessingViewModel.progress.observe(viewLifecycleOwner) { (done, total) ->
            routeProgress.text = "$done of $total sites completed"
        }

        // Every update hides the progress bar, but visibility of the list and empty state only
        // changes while a route is selected.
        routeProcessingViewModel.jobs.observe(viewLifecycleOwner) { jobs ->
            jobsAdapter.submitList(jobs)
            progressBar.visibility = View.GONE

            // Show empty state if no jobs
            if (selectedRoute != null) {
                if (jobs.isEmpty()) {
                    emptyState.visibility = View.VISIBLE
                    // Replaces the prompt with a new TextView, which is again child 0, so the
                    // spinner listener can still cast it and restore the prompt text.
                    emptyState.removeAllViews()
                    val emptyText = TextView(requireContext()).apply {
                        text = "No sites found for this route"
                        textSize = 18f
                        gravity = Gravity.CENTER
                    }
                    emptyState.addView(emptyText)
                    jobsRecyclerView.visibility = View.GONE
                } else {
                    emptyState.visibility = View.GONE
                    jobsRecyclerView.visibility = View.VISIBLE
                }
            }
        }

        // Null errors are ignored; a message shows a toast and stops the loading indicator.
        routeProcessingViewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
            }
        }

        routeProcessingViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    /**
     * Confirmation is required before resetRoute runs; Cancel dismisses the dialog without any
     * call.
     */
    private fun showResetDialog(route: String) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Reset Route")
            .setMessage("This will reset all done sites back to waiting for route: $route. Continue?")
            .setPositiveButton("Reset") { _, _ ->
                routeProcessingViewModel.resetRoute(route)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun navigateToRouteDetail(routeName: String) {
        // Navigate to route detail screen
        val route = allRoutes.firstOrNull { it.routeName == routeName }
        if (route != null) {
            val detailFragment = com.zentalix.blizzard.ui.routes.RouteDetailFragment()
                .apply {
                    arguments = Bundle().apply {
                        putString("route_name", route.routeName)
                        putInt("route_id", route.id)
                    }
                }
            // Replacing the container and adding to the back stack lets Back return to this
            // screen; when the fragment is not attached, activity is null and the chain does
            // nothing.
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.fragmentContainer, detailFragment)
                ?.addToBackStack(null)
                ?.commit()
        }
    }

    private fun navigateToWorkOrder(job: Job) {
        val jobId = job.id ?: job.jobId
        // Same id fallback as the long-press handler; a null, zero or negative id shows the toast
        // instead of navigating.
        if (jobId != null && jobId > 0) {
            // Navigate to work order detail fragment
            val workOrderFragment = com.zentalix.blizzard.ui.workorder.WorkOrderDetailFragment()
                .apply {
                    arguments = Bundle().apply {
                        putInt("job_id", jobId)
                    }
                }
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.fragmentContainer, workOrderFragment)
                ?.addToBackStack(null)
                ?.commit()
        } else {
            Toast.makeText(context, "Invalid site", Toast.LENGTH_SHORT).show()
        }
    }
}
