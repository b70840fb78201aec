/*
 * Builds a client list screen in code: a hidden search box, a spinner, a pull-to-refresh list, an
 * empty-state message and, for users who can edit, an add button. Every fetch goes through
 * ClientsViewModel with the current route selection, and its clients, error and isLoading streams
 * then decide which views show. The route selection and search query are read from
 * PreferencesManager when the view is created and written back whenever they change. MainActivity
 * forwards toolbar search and filter taps here once the fragment registers as its handler, and row
 * or add-button taps replace the fragment container and push onto the back stack.
 */
package com.zentalix.blizzard.ui.clients

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.Route
import com.zentalix.blizzard.data.repository.AuthRepository
import com.zentalix.blizzard.data.repository.RoutesRepository
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.ui.ToolbarActionHandler
import com.zentalix.blizzard.ui.common.RouteMultiSelectDialog
import com.zentalix.blizzard.util.PreferencesManager
import com.zentalix.blizzard.util.SessionManager
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import javax.inject.Inject

@AndroidEntryPoint(Fragment::class)
class ClientsFragment : Hilt_ClientsFragment(), ToolbarActionHandler {

    private val viewModel: ClientsViewModel by viewModels()

    @Inject lateinit var preferencesManager: PreferencesManager
    @Inject lateinit var routesRepository: RoutesRepository
    @Inject lateinit var sessionManager: SessionManager
    @Inject lateinit var authRepository: AuthRepository

    /**
     * Holds exactly what the route dialog last returned; an empty set is passed to the ViewModel
     * unchanged on every load or search.
     */
    private var selectedRoutes: Set<String> = emptySet()
    /**
     * Stays empty until the getRoutes call in onViewCreated succeeds, and stays empty if it fails.
     */
    private var allRoutes: List<Route> = emptyList()

    /**
     * Toggled only by toggleSearch, except in onViewCreated, where a restored query forces it
     * true.
     */
    private var isSearchVisible = false
    /**
     * These views are created in onCreateView, so they are only valid between onCreateView and
     * onDestroyView.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var clientsAdapter: ClientsAdapter
    private lateinit var searchView: SearchView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyState: LinearLayout
    private lateinit var swipeRefresh: SwipeRefreshLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The whole hierarchy is built in code rather than inflated, so every size and margin
        // below is a raw pixel value.
        val ctx = requireContext()
        val rootLayout = FrameLayout(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(UiColors.pageBackground(ctx))
        }

        val mainLayout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        searchView = SearchView(ctx).apply {
            queryHint = "Search clients…"
            setIconifiedByDefault(false)
            visibility = View.GONE
            // LayoutParams has no setPadding, so the call inside this apply resolves to the
            // enclosing SearchView and pads the search box itself.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setPadding(8, 8, 8, 8) }
        }
        mainLayout.addView(searchView)

        progressBar = ProgressBar(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER; setMargins(0, 20, 0, 0) }
            visibility = View.GONE
        }
        mainLayout.addView(progressBar)

        // A height of 0 with weight 1 makes the refresh layout take all height left after the
        // search box and spinner.
        swipeRefresh = SwipeRefreshLayout(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
            ).apply { weight = 1f }
            // A pull re-runs whichever fetch matches the current query, so refreshing keeps an
            // active search rather than reloading everything.
            setOnRefreshListener { refreshClients() }
        }

        recyclerView = RecyclerView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The 88-pixel bottom padding with clipToPadding off lets the last rows scroll up past
            // the corner where the add button sits.
            setPadding(16, 16, 16, 88)
            clipToPadding = false
            layoutManager = LinearLayoutManager(ctx)
        }
        swipeRefresh.addView(recyclerView)
        mainLayout.addView(swipeRefresh)

        emptyState = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(32, 32, 32, 32)
            visibility = View.GONE
        }
        val emptyTitle = TextView(ctx).apply {
            text = "No clients found"
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(UiColors.primaryText(ctx))
        }
        emptyState.addView(emptyTitle)

        val emptySubtitle = TextView(ctx).apply {
            text = "Try adjusting your search or pull to refresh"
            textSize = 14f
            setTextColor(UiColors.secondaryText(ctx))
        }
        emptyState.addView(emptySubtitle)
        mainLayout.addView(emptyState)

        rootLayout.addView(mainLayout)

        // Show the add button only for users who can edit
        if (sessionManager.canEdit()) {
            // The button is added to the FrameLayout after mainLayout, so it draws above the list
            // at the bottom end corner.
            val fab = FloatingActionButton(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM or Gravity.END
                    setMargins(0, 0, 24, 24)
                }
                setImageResource(android.R.drawable.ic_input_add)
                contentDescription = "Add client"
                setOnClickListener {
                    activity?.supportFragmentManager
                        ?.beginTransaction()
                        ?.replace(R.id.fragmentContainer, ClientEditFragment())
                        ?.addToBackStack(null)
                        ?.commit()
                }
            }
            rootLayout.addView(fab)
        }

        return rootLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before the observers run, because the isLoading observer reads
        // its itemCount.
        setupRecyclerView()
        setupObservers()
        setupSearch()

        // Posting defers registration to a later main-thread message instead of running it during
        // onViewCreated.
        view.post {
            (activity as? MainActivity)?.setToolbarHandler(this)
        }

        selectedRoutes = preferencesManager.getSharedSelectedRoutes()
        val initialQuery = preferencesManager.getSharedSearchQuery()
        if (!initialQuery.isNullOrBlank()) {
            searchView.setQuery(initialQuery, false)
            isSearchVisible = true
            searchView.visibility = View.VISIBLE
        }

        // Routes load in parallel with the first client fetch; the filter dialog refuses to open
        // until this completes.
        lifecycleScope.launch {
            routesRepository.getRoutes().onSuccess { allRoutes = it }
        }

        // The saved route selection was read in onViewCreated and must be loaded before this first
        // fetch. A saved non-blank query starts with a search; otherwise the full list is loaded,
        // filtered by routes.
        if (!initialQuery.isNullOrBlank()) {
            viewModel.searchClients(initialQuery, selectedRoutes)
        } else {
            viewModel.loadClients(selectedRoutes)
        }
    }

    /**
     * Clearing the handler stops MainActivity from calling into this fragment once its views are
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as? MainActivity)?.setToolbarHandler(null)
    }

    override fun onSearchClick() { toggleSearch() }
    override fun onFilterClick() { showRouteMultiSelectDialog() }
    /**
     * Gives MainActivity direct access to the same SearchView this fragment builds.
     */
    override fun getSearchView(): SearchView = searchView

    /**
     * Reads the live query text rather than the saved preference, so a blank or null query, for
     * example after toggleSearch clears it, falls back to a route-filtered full load.
     */
    private fun refreshClients() {
        val query = searchView.query?.toString()
        if (!query.isNullOrBlank()) viewModel.searchClients(query, selectedRoutes)
        else viewModel.loadClients(selectedRoutes)
    }

    private fun showRouteMultiSelectDialog() {
        // If the route fetch failed, allRoutes never fills, and this toast shows on every filter
        // tap.
        if (allRoutes.isEmpty()) {
            Toast.makeText(context, "Loading routes…", Toast.LENGTH_SHORT).show(); return
        }
        RouteMultiSelectDialog(requireContext(), allRoutes, selectedRoutes) { selected ->
            selectedRoutes = selected
            // The selection is persisted so onViewCreated restores it when the view is recreated.
            preferencesManager.saveSharedSelectedRoutes(selected)
            // Refreshing right after the selection changes applies the new routes to whatever
            // search is active.
            refreshClients()
        }.show()
    }

    private fun setupRecyclerView() {
        clientsAdapter = ClientsAdapter { client ->
            val fragment = ClientDetailFragment().apply {
                // The detail screen receives only the client's id under "client_id", not the
                // Client object.
                arguments = Bundle().apply { putInt("client_id", client.id) }
            }
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(R.id.fragmentContainer, fragment)
                ?.addToBackStack(null)
                ?.commit()
        }
        recyclerView.adapter = clientsAdapter
    }

    private fun setupObservers() {
        // Each emission hides both loading indicators and swaps between the list and the empty
        // state, so an empty result shows the "No clients found" message.
        viewModel.clients.observe(viewLifecycleOwner) { clients ->
            clientsAdapter.submitList(clients)
            progressBar.visibility = View.GONE
            swipeRefresh.isRefreshing = false
            if (clients.isEmpty()) {
                emptyState.visibility = View.VISIBLE; recyclerView.visibility = View.GONE
            } else {
                emptyState.visibility = View.GONE; recyclerView.visibility = View.VISIBLE
            }
        }
        // Null values are ignored, so only a non-null message shows a toast and stops both
        // indicators.
        viewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
            }
        }
        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading && clientsAdapter.itemCount == 0 && !swipeRefresh.isRefreshing)
                progressBar.visibility = View.VISIBLE
            else if (!isLoading) {
                progressBar.visibility = View.GONE; swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun setupSearch() {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting and typing both persist the text and refetch, so each keystroke
                // starts a new search or full load with the current routes.
                preferencesManager.saveSharedSearchQuery(query); refreshClients(); return true
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                preferencesManager.saveSharedSearchQuery(newText); refreshClients(); return true
            }
        })
    }

    private fun toggleSearch() {
        isSearchVisible = !isSearchVisible
        // Hiding the box also empties the query and reloads the full list, so a hidden search
        // never keeps filtering results.
        if (isSearchVisible) { searchView.visibility = View.VISIBLE; searchView.requestFocus(); searchView.isIconified = false }
        else { searchView.visibility = View.GONE; searchView.setQuery("", false); viewModel.loadClients(selectedRoutes) }
    }
}
