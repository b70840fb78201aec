/*
 * Builds a job list screen entirely in code: a hidden search field, a loading spinner, a
 * pull-to-refresh list and an empty-state message stacked in one vertical layout. Jobs come from
 * JobsViewModel as a map of route to jobs, which is flattened into JobItem rows for JobsAdapter.
 * The route filter and search query are shared through PreferencesManager, restored before the
 * first load and re-sent with every load or search. The activity's toolbar drives filtering and
 * search through ToolbarActionHandler once the view exists, and sync state changes refresh the
 * route cache and the adapter's pending markers.
 */
package com.zentalix.blizzard.ui.jobs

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
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.model.Route
import com.zentalix.blizzard.data.repository.RoutesRepository
import com.zentalix.blizzard.data.repository.WorkOrderRepository
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.ui.ToolbarActionHandler
import com.zentalix.blizzard.ui.common.RouteMultiSelectDialog
import com.zentalix.blizzard.util.PreferencesManager
import com.zentalix.blizzard.util.SyncManager
import com.zentalix.blizzard.util.UiColors
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * Registers with the hosting MainActivity as its toolbar handler while the view exists, and serves
 * the filter and search toolbar actions.
 */
@AndroidEntryPoint(Fragment::class)
class JobsFragment : Hilt_JobsFragment(), ToolbarActionHandler {

    private lateinit var searchView: SearchView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyState: LinearLayout
    private lateinit var jobsAdapter: JobsAdapter

    @Inject
    lateinit var preferencesManager: PreferencesManager

    @Inject
    lateinit var syncManager: SyncManager

    @Inject
    lateinit var routesRepository: RoutesRepository

    @Inject
    lateinit var workOrderRepository: WorkOrderRepository

    /**
     * Scoped to this fragment, so the view model and its data survive view recreation.
     */
    private val viewModel: JobsViewModel by viewModels()

    /**
     * Tracks whether the search field is shown, so that toggleSearch flips it; onViewCreated sets
     * it to true when a saved query is restored.
     */
    private var isSearchVisible = false
    /**
     * Route strings used as the filter on every load and search; replaced from preferences in
     * onViewCreated before the first request.
     */
    private var selectedRoutes = setOf<String>()

    /**
     * Stays empty until a getRoutes call succeeds; showRouteMultiSelectDialog refuses to open
     * while it is empty.
     */
    private var allRoutes = listOf<Route>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Child order sets the screen order: search field, spinner, weighted refresh area, then
        // the empty-state block.
        val rootView = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            searchView = SearchView(context).apply {
                queryHint = "Search sites…"
                setIconifiedByDefault(false)
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // setPadding takes raw pixels, as do the margins and paddings below.
                setPadding(8, 8, 8, 8)
            }
            addView(searchView)

            progressBar = ProgressBar(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                    setMargins(0, 20, 0, 0)
                }
                visibility = View.GONE
            }
            addView(progressBar)

            swipeRefresh = SwipeRefreshLayout(context).apply {
                // A height of 0 with weight 1 lets the refresh area take whatever height the other
                // children leave.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
                // A pull repeats whichever mode the search field shows: a non-blank query re-runs
                // the search, otherwise a full load, both with the current route filter. The
                // refresh spinner is stopped later by the jobsByRoute, error or isLoading
                // observers, not here.
                setOnRefreshListener {
                    val query = searchView.query?.toString()
                    if (!query.isNullOrBlank()) {
                        viewModel.searchJobs(query, selectedRoutes)
                    } else {
                        viewModel.loadJobs(selectedRoutes)
                    }
                    // Also reloads the route cache, so a filter dialog opened after a pull sees
                    // routes fetched since the first load.
                    lifecycleScope.launch {
                        routesRepository.getRoutes().onSuccess { routes ->
                            allRoutes = routes
                        }
                    }
                }
            }

            recyclerView = RecyclerView(context).apply {
                // Plain ViewGroup params because the parent is the SwipeRefreshLayout, not the
                // LinearLayout.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setPadding(16, 16, 16, 16)
                layoutManager = LinearLayoutManager(context)
            }

            swipeRefresh.addView(recyclerView)
            addView(swipeRefresh)

            emptyState = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setPadding(32, 32, 32, 32)
                visibility = View.GONE

                addView(TextView(context).apply {
                    text = "No sites on this device yet"
                    textSize = 18f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        setMargins(0, 0, 0, 8)
                    }
                })

                addView(TextView(context).apply {
                    text = "Connect once and tap Sync to download your routes before going into the field"
                    textSize = 14f
                    gravity = Gravity.CENTER
                    setTextColor(UiColors.secondaryText(context))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                })
            }
            addView(emptyState)
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupObservers()
        setupSearch()
        // Every sync state change refreshes the cached route list and the "Pending sync" hints
        syncManager.uiState
            .onEach {
                lifecycleScope.launch {
                    routesRepository.getRoutes().onSuccess { routes ->
                        allRoutes = routes
                    }
                }
                // Runs on every uiState emission, so "Pending sync" markers follow each sync state
                // change.
                jobsAdapter.setPendingJobIds(workOrderRepository.pendingJobIds())
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Deferred with post so the activity receives the handler after the view is attached;
        // onDestroyView clears it.
        view.post {
            (activity as? MainActivity)?.setToolbarHandler(this)
        }

        // Restores the shared filter and query before the first request below, so the first list
        // already matches them.
        selectedRoutes = preferencesManager.getSharedSelectedRoutes()
        val sharedQuery = preferencesManager.getSharedSearchQuery()
        if (!sharedQuery.isNullOrBlank()) {
            searchView.setQuery(sharedQuery, false)
            isSearchVisible = true
            searchView.visibility = View.VISIBLE
        }

        lifecycleScope.launch {
            routesRepository.getRoutes().onSuccess { routes ->
                allRoutes = routes
            }
        }

        // The first request follows the restored query: saved text "pump" gives searchJobs("pump",
        // selectedRoutes), and a blank or missing query gives loadJobs.
        if (!sharedQuery.isNullOrBlank()) {
            viewModel.searchJobs(sharedQuery, selectedRoutes)
        } else {
            viewModel.loadJobs(selectedRoutes)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (activity as? MainActivity)?.setToolbarHandler(null)
    }

    override fun onFilterClick() {
        showRouteMultiSelectDialog()
    }

    override fun onSearchClick() {
        toggleSearch()
    }

    /**
     * searchView is lateinit, so this is only valid after onCreateView has run.
     */
    override fun getSearchView(): SearchView {
        return searchView
    }

    private fun showRouteMultiSelectDialog() {
        // An empty list covers routes not yet loaded, a failed fetch and no routes at all; each
        // case shows the same toast.
        if (allRoutes.isEmpty()) {
            Toast.makeText(context, "Loading routes...", Toast.LENGTH_SHORT).show()
            return
        }

        // On confirmation the selection is saved for other screens, then the current query mode is
        // re-run with the new filter.
        RouteMultiSelectDialog(
            context = requireContext(),
            routes = allRoutes,
            selectedRoutes = selectedRoutes,
            onRoutesSelected = { selected ->
                selectedRoutes = selected
                preferencesManager.saveSharedSelectedRoutes(selected)
                val query = searchView.query?.toString()
                if (!query.isNullOrBlank()) {
                    viewModel.searchJobs(query, selectedRoutes)
                } else {
                    viewModel.loadJobs(selectedRoutes)
                }
            }
        ).show()
    }

    private fun setupRecyclerView() {
        // The first callback handles row taps; the second takes two arguments and does nothing
        // here.
        jobsAdapter = JobsAdapter(
            { job ->
                val jobId = job.jobId ?: job.id
                val clientId = job.clientId

                if (jobId != null && jobId > 0 && clientId != null && clientId > 0) {
                    val fragment = JobDetailFragment()
                    val args = Bundle()
                    args.putInt("job_id", jobId)
                    args.putInt("client_id", clientId)
                    fragment.arguments = args

                    // The detail replaces this screen in the activity container and goes on the
                    // back stack, so Back returns to the list; with no activity the safe-call
                    // chain does nothing.
                    activity?.supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.fragmentContainer, fragment)
                        ?.addToBackStack(null)
                        ?.commit()
                } else {
                    Toast.makeText(context, "Unable to open site: missing site or client ID", Toast.LENGTH_SHORT).show()
                }
            },
            { _, _ -> }
        )
        recyclerView.adapter = jobsAdapter
    }

    private fun setupObservers() {
        // Flattens in the map's iteration order, e.g. {"A": [j1, j2], "B": [j3]} gives (A, j1),
        // (A, j2), (B, j3); each result ends both spinners and picks between the list and the
        // empty state.
        viewModel.jobsByRoute.observe(viewLifecycleOwner) { jobsMap ->
            val allJobs = jobsMap.flatMap { (route, jobs) ->
                jobs.map { job -> JobItem(route, job) }
            }
            jobsAdapter.submitList(allJobs)
            progressBar.visibility = View.GONE
            swipeRefresh.isRefreshing = false

            if (allJobs.isEmpty()) {
                emptyState.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                emptyState.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        }

        // A null error is ignored; a non-null one is shown, logged and stops both spinners.
        viewModel.error.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                Log.e("JobsFragment", "Error: $error")
            }
        }

        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading && jobsAdapter.itemCount == 0 && !swipeRefresh.isRefreshing) {
                progressBar.visibility = View.VISIBLE
            } else if (!isLoading) {
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun setupSearch() {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // The query is saved on every submit and keystroke, and blank text falls back to a
                // full load with the current routes.
                preferencesManager.saveSharedSearchQuery(query)
                if (query.isNullOrBlank()) {
                    viewModel.loadJobs(selectedRoutes)
                } else {
                    viewModel.searchJobs(query, selectedRoutes)
                }
                // Returning true marks the event as handled by this listener.
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                preferencesManager.saveSharedSearchQuery(newText)
                if (newText.isNullOrBlank()) {
                    viewModel.loadJobs(selectedRoutes)
                } else {
                    viewModel.searchJobs(newText, selectedRoutes)
                }
                return true
            }
        })
    }

    private fun toggleSearch() {
        isSearchVisible = !isSearchVisible
        if (isSearchVisible) {
            showSearchField()
        } else {
            hideSearchField()
        }
    }

    /**
     * Clearing iconified expands the field so it can be typed into at once.
     */
    private fun showSearchField() {
        searchView.visibility = View.VISIBLE
        searchView.requestFocus()
        searchView.isIconified = false
    }

    /**
     * Hiding the field also clears its text and reloads the unsearched list with the current
     * routes.
     */
    private fun hideSearchField() {
        searchView.visibility = View.GONE
        searchView.setQuery("", false)
        viewModel.loadJobs(selectedRoutes)
    }

    /**
     * Keeps each job paired with the route key it was grouped under, since the adapter receives
     * one flat list.
     */
    data class JobItem(
        val route: String,
        val job: Job
    )
}
