/*
 * Shows active sites and crew positions on a Google map, with a route filter and a search box
 * whose values are stored through PreferencesManager. The view tree is built in code, and the map
 * arrives later through getMapAsync; until onMapReady stores it, every redraw is skipped. Jobs and
 * crew come from view model observers and routes from the repository. They are cached in lastJobs,
 * lastCrew and allRoutes, and each change clears and rebuilds every marker. Each camera idle
 * regroups site markers into screen-grid clusters. Tapping a pin zooms in, lists the sites, or
 * opens a detail dialog that leads to the client or site screens.
 */
package com.zentalix.blizzard.ui.map

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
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

import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.model.CrewLocation
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.model.Route
import com.zentalix.blizzard.data.repository.RoutesRepository
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.ui.ToolbarActionHandler
import com.zentalix.blizzard.ui.clients.ClientDetailFragment
import com.zentalix.blizzard.ui.common.RouteMultiSelectDialog
import com.zentalix.blizzard.ui.jobs.JobDetailFragment
import com.zentalix.blizzard.util.ClientLabels
import com.zentalix.blizzard.util.PreferencesManager
import com.zentalix.blizzard.util.SiteStatus
import com.zentalix.blizzard.util.UiColors
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.launch

import kotlin.math.floor

@AndroidEntryPoint(Fragment::class)
class MapFragment : Hilt_MapFragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, ToolbarActionHandler {

    private val viewModel: MapViewModel by viewModels()

    @Inject
    lateinit var preferencesManager: PreferencesManager

    /**
     * Null until onMapReady runs. redrawMap returns early while it is null, and onResume reloads
     * only once it is set.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Links each single-site marker to its job so onMarkerClick can find it. Cleared and refilled
     * on every redraw and every camera idle.
     */
    private val markers = mutableMapOf<Marker, Job>()
    /**
     * Links each cluster marker to the jobs it merges. onMarkerClick checks this map before
     * markers, so a cluster tap never falls through to a single-site dialog.
     */
    private val clusters = mutableMapOf<Marker, List<Job>>()
    /**
     * Kept apart from the site maps because the camera-idle listener clears only site markers;
     * only redrawMap removes these.
     */
    private val crewMarkers = mutableListOf<Marker>()

    private lateinit var progressBar: ProgressBar
    private lateinit var emptyState: android.widget.LinearLayout
    private lateinit var searchView: SearchView

    private var isSearchVisible = false

    /**
     * Route names chosen in the filter dialog. Every loadJobs and searchJobs call receives them,
     * and they are persisted whenever the dialog changes them.
     */
    private var selectedRoutes: Set<String> = emptySet()

    /**
     * Route name to color string. redrawMap rebuilds it from allRoutes, and the camera-idle
     * listener reuses it so pins keep their colors between full redraws.
     */
    private var routeColors: Map<String, String?> = emptyMap()
    private var allRoutes: List<Route> = emptyList()
    private var lastJobs: List<Job> = emptyList()
    private var lastCrew: List<CrewLocation> = emptyList()
    /**
     * The route selection the camera was last fitted to. It starts as null, which never equals a
     * Set, so the first non-empty job list always fits the camera; onMapReady resets it for each new
     * map. Later reloads with the same filter leave the user's pan and zoom alone.
     */
    private var fittedRoutes: Set<String>? = null

    @Inject
    lateinit var routesRepository: RoutesRepository

    /**
     * Builds one vertical column: a hidden search bar, a hidden spinner, the map container and the
     * empty-state block. The map container takes the height the others leave.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = android.widget.LinearLayout(requireContext()).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        searchView = SearchView(requireContext()).apply {
            queryHint = "Search sites…"
            setIconifiedByDefault(false)
            visibility = android.view.View.GONE
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(8, 8, 8, 8)
        }
        root.addView(searchView)

        progressBar = ProgressBar(requireContext()).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.CENTER
                topMargin = 20
            }
            visibility = android.view.View.GONE
        }
        root.addView(progressBar)

        val mapContainer = FrameLayout(requireContext()).apply {
            // The child transaction's replace targets the container by id, so it needs a generated
            // id before the transaction is built. A map fragment kept from an earlier view (back
            // from a pushed screen) is put back into its old container id, so that id is reused.
            id = childFragmentManager.fragments.firstOrNull()?.id ?: android.view.View.generateViewId()
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }
        root.addView(mapContainer)

        val mapFragment = SupportMapFragment.newInstance()
        childFragmentManager.beginTransaction()
            .replace(mapContainer.id, mapFragment)
            .commit()
        // onMapReady is called back later. Job results that arrive first are only cached, because
        // redrawMap needs the map.
        mapFragment.getMapAsync(this)

        emptyState = android.widget.LinearLayout(requireContext()).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(32, 32, 32, 32)
            visibility = android.view.View.GONE
        }
        val emptyTitle = TextView(requireContext()).apply {
            text = "No sites on map"
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 8) }
        }
        emptyState.addView(emptyTitle)
        val emptySubtitle = TextView(requireContext()).apply {
            text = "No active sites with location data"
            textSize = 16f
            setTextColor(UiColors.secondaryText(requireContext()))
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        emptyState.addView(emptySubtitle)
        root.addView(emptyState)

        return root
    }

    /**
     * Observers are registered before any load starts. The saved route selection and query are
     * restored before the first request so that request already uses them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupObservers()
        setupSearch()

        // Register toolbar handler
        view.post {
            (activity as? MainActivity)?.setToolbarHandler(this)
        }

        selectedRoutes = preferencesManager.getSharedSelectedRoutes()

        // Restore the shared search query
        val savedQuery = preferencesManager.getSharedSearchQuery()
        if (!savedQuery.isNullOrBlank()) {
            searchView.setQuery(savedQuery, false)
            // isSearchVisible is set along with the visibility, so the next toolbar toggle hides
            // the bar instead of showing it again.
            isSearchVisible = true
            searchView.visibility = View.VISIBLE
        }

        // Load routes
        lifecycleScope.launch {
            // On a failed result allRoutes stays empty, and the filter dialog shows a toast instead
            // of opening; the failure itself is shown.
            routesRepository.getRoutes().onSuccess { routes ->
                allRoutes = routes
                redrawMap()
            }.onFailure { Toast.makeText(context, it.message ?: "Couldn't load routes", Toast.LENGTH_LONG).show() }
        }

        // Load jobs, filtered by the restored query if there is one
        if (!savedQuery.isNullOrBlank()) {
            viewModel.searchJobs(savedQuery, selectedRoutes)
        } else {
            viewModel.loadJobs(selectedRoutes)
        }
    }

    /**
     * Unregistering stops MainActivity from routing toolbar clicks to this fragment once its views
     * are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Clear toolbar handler
        (activity as? MainActivity)?.setToolbarHandler(null)
        // The map goes with the view; the next view's onMapReady sets a new one.
        googleMap = null
        markers.clear()
        clusters.clear()
        crewMarkers.clear()
    }

    // ToolbarActionHandler implementation
    override fun onFilterClick() {
        showRouteMultiSelectDialog()
    }

    override fun onSearchClick() {
        toggleSearch()
    }

    /**
     * searchView is lateinit, so this throws if called before onCreateView has run.
     */
    override fun getSearchView(): SearchView? {
        return searchView
    }

    private fun setupSearch() {
        // Submit and every keystroke both persist the text and query again. Null or blank text
        // falls back to loading all jobs for the selected routes. Returning true marks each event
        // as handled.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                preferencesManager.saveSharedSearchQuery(query)
                if (query.isNullOrBlank()) viewModel.loadJobs(selectedRoutes)
                else viewModel.searchJobs(query, selectedRoutes)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                preferencesManager.saveSharedSearchQuery(newText)
                if (newText.isNullOrBlank()) viewModel.loadJobs(selectedRoutes)
                else viewModel.searchJobs(newText, selectedRoutes)
                return true
            }
        })
    }

    /**
     * Hiding only changes visibility. The query text and the filtered results stay as they were.
     */
    private fun toggleSearch() {
        isSearchVisible = !isSearchVisible
        if (isSearchVisible) {
            searchView.visibility = View.VISIBLE
            searchView.requestFocus()
        } else {
            searchView.visibility = View.GONE
        }
    }

    private fun loadRoutes() {
        // Same load as in onViewCreated, but tied to the view lifecycle scope, so the coroutine is
        // cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = routesRepository.getRoutes()
            result.onSuccess { routes ->
                allRoutes = routes
                redrawMap()
            }
        }
    }

    private fun showRouteMultiSelectDialog() {
        // The dialog needs the route list. Until routes have loaded, only a toast is shown.
        if (allRoutes.isEmpty()) {
            Toast.makeText(context, "Loading routes...", Toast.LENGTH_SHORT).show()
            return
        }
        RouteMultiSelectDialog(
            requireContext(),
            allRoutes,
            selectedRoutes
        ) { newSelection ->
            selectedRoutes = newSelection
            // A new selection also causes a camera refit. When the resulting jobs reach redrawMap,
            // fittedRoutes no longer equals selectedRoutes.
            preferencesManager.saveSharedSelectedRoutes(newSelection)
            // Re-trigger with current search query if active
            val query = searchView.query?.toString()
            if (query.isNullOrBlank()) {
                viewModel.loadJobs(selectedRoutes)
            } else {
                viewModel.searchJobs(query, selectedRoutes)
            }
        }.show()
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        // A map made for a recreated view (back from a pushed screen) has its camera unfitted.
        fittedRoutes = null
        map.setOnMarkerClickListener(this)
        // Clusters depend on the screen projection, so they must be regrouped after every pan or
        // zoom. Crew markers do not cluster and are left in place. Cached lastJobs and routeColors
        // are used, so no reload happens here.
        map.setOnCameraIdleListener {
            markers.keys.forEach { it.remove() }
            markers.clear()
            clusters.keys.forEach { it.remove() }
            clusters.clear()
            addMarkersWithColors(map, lastJobs, routeColors)
        }
        // Results reach redrawMap through the jobs observer, which now has a map to draw on. A
        // restored or typed search query stays applied.
        val query = searchView.query?.toString()
        if (query.isNullOrBlank()) viewModel.loadJobs(selectedRoutes) else viewModel.searchJobs(query, selectedRoutes)
    }

    /**
     * Cluster pins are checked first, then single sites. Returning false for any other marker,
     * such as a crew pin, lets the map apply its default behavior.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        // Clustered pin: tap to zoom in — or list the sites if we can't split any further
        clusters[marker]?.let { jobsInCluster ->
            val map = googleMap ?: return true
            val boundsBuilder = LatLngBounds.Builder()
            // Clusters hold only jobs that passed the coordinate filter in addMarkersWithColors,
            // so the non-null assertions hold.
            jobsInCluster.forEach { boundsBuilder.include(LatLng(it.latitude!!, it.longitude!!)) }
            val bounds = boundsBuilder.build()
            // Already zoomed in, or every site shares the same coordinates: zooming
            // won't separate them, so list the sites instead of animating to nothing
            val atMaxZoom = map.cameraPosition.zoom >= 19f
            if (atMaxZoom || bounds.northeast == bounds.southwest) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle("${jobsInCluster.size} sites here")
                    .setItems(jobsInCluster.map { ClientLabels.formatAddress(it) }.toTypedArray()) { _, index ->
                        showJobInfoWindow(jobsInCluster[index], marker)
                    }
                    .setNegativeButton("Close", null)
                    .show()
                return true
            }
            // 64 dp of padding in pixels; at a density of 2.0 this is 128 px.
            val padding = (64 * resources.displayMetrics.density).toInt()
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
            return true
        }
        markers[marker]?.let { job ->
            showJobInfoWindow(job, marker)
            return true
        }
        return false
    }

    /**
     * Builds the dialog content in code. The dialog is created before its two buttons so their
     * click handlers can dismiss it. The button row is appended last, before show.
     */
    private fun showJobInfoWindow(job: Job, marker: Marker) {
        val infoView = android.widget.LinearLayout(requireContext()).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }

        val nameText = TextView(requireContext()).apply {
            // With no clientName, the first and last names are joined and trimmed. For example,
            // firstName "Ann" with a null lastName gives "Ann ", shown as "Ann".
            text = job.clientName ?: "${job.firstName ?: ""} ${job.lastName ?: ""}".trim()
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 8)
            }
        }
        infoView.addView(nameText)

        if (!job.cellPhone.isNullOrBlank() || !job.homePhone.isNullOrBlank()) {
            val phoneText = TextView(requireContext()).apply {
                text = job.cellPhone?.takeIf { it.isNotBlank() } ?: job.homePhone ?: ""
                textSize = 16f
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, 4)
                }
            }
            infoView.addView(phoneText)
        }

        if (!job.email.isNullOrBlank()) {
            val emailText = TextView(requireContext()).apply {
                text = job.email
                textSize = 16f
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, 4)
                }
            }
            infoView.addView(emailText)
        }

        if (!job.physicalAddress.isNullOrBlank()) {
            val addressText = TextView(requireContext()).apply {
                // Joined as street, a line break, then "city, state zip". Missing parts become
                // empty strings, and trim removes only the outer whitespace.
                text = (job.physicalAddress + "\n" + (job.physicalCity ?: "") + ", " + (job.physicalState ?: "") + " " + (job.physicalZip ?: "")).trim()
                textSize = 16f
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, 12)
                }
            }
            infoView.addView(addressText)
        }

        // Button row: open the client or the site
        val buttonRow = android.widget.LinearLayout(requireContext()).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Site")
            .setView(infoView)
            .setPositiveButton("Close", null)
            .create()

        MaterialButton(requireContext()).apply {
            text = "Client"
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(0, 0, 8, 0)
            }
            setOnClickListener {
                // A null or non-positive clientId makes the button do nothing, and the dialog
                // stays open.
                job.clientId?.takeIf { it > 0 }?.let { clientId ->
                    dialog.dismiss()
                    val clientFragment = ClientDetailFragment().apply {
                        arguments = Bundle().apply { putInt("client_id", clientId) }
                    }
                    activity?.supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.fragmentContainer, clientFragment)
                        ?.addToBackStack(null)
                        ?.commit()
                }
            }
            buttonRow.addView(this)
        }

        MaterialButton(requireContext()).apply {
            text = "Site"
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
            setOnClickListener {
                // Prefer jobId; fall back to id
                val siteId = job.jobId ?: job.id ?: 0
                if (siteId <= 0) {
                    Toast.makeText(context, "Site unavailable. Pull to refresh and try again", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                val jobFragment = JobDetailFragment().apply {
                    arguments = Bundle().apply {
                        putInt("job_id", siteId)
                        // The client id is passed as 0 when the job has none.
                        putInt("client_id", job.clientId ?: 0)
                    }
                }
                activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.fragmentContainer, jobFragment)
                    ?.addToBackStack(null)
                    ?.commit()
            }
            buttonRow.addView(this)
        }

        infoView.addView(buttonRow)

        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        // On first creation the map is not ready yet, and onMapReady starts the load instead.
        if (googleMap != null) {
            val query = searchView.query?.toString()
            if (query.isNullOrBlank()) viewModel.loadJobs(selectedRoutes) else viewModel.searchJobs(query, selectedRoutes)
        }
    }

    private fun setupObservers() {
        // The spinner is hidden once jobs arrive. The empty state appears only when both jobs and
        // the cached crew list are empty.
        viewModel.jobs.observe(viewLifecycleOwner) { jobs ->
            lastJobs = jobs
            redrawMap()
            progressBar.visibility = View.GONE
            emptyState.visibility = if (jobs.isEmpty() && lastCrew.isEmpty()) View.VISIBLE else View.GONE
        }

        viewModel.crew.observe(viewLifecycleOwner) { crewLocations ->
            lastCrew = crewLocations
            redrawMap()
        }

        viewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
            }
        }

        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    /**
     * Full rebuild of site, cluster and crew markers from the cached lists. It returns silently
     * before the map is ready; the cached data is drawn after onMapReady's loadJobs delivers.
     */
    private fun redrawMap() {
        val map = googleMap ?: return
        markers.keys.forEach { it.remove() }
        markers.clear()
        clusters.keys.forEach { it.remove() }
        clusters.clear()
        crewMarkers.forEach { it.remove() }
        crewMarkers.clear()
        // Recomputed here so that routes loaded after the jobs still recolor existing pins. If two
        // routes share a name, associate keeps the later one.
        routeColors = allRoutes.associate { it.routeName to it.color }
        addMarkersWithColors(map, lastJobs, routeColors)
        addCrewMarkers(map, lastCrew)
    }

    /**
     * Drops unusable coordinates, fits the camera when the filter changed, then buckets sites into
     * screen-grid cells. A cell with several sites gets one cluster pin; a cell with one site gets
     * a colored dot.
     */
    private fun addMarkersWithColors(map: GoogleMap, jobs: List<Job>, routeColorMap: Map<String, String?>) {
        // Filter out jobs with invalid coordinates
        val validJobs = jobs.filter { job ->
            val lat = job.latitude
            val lng = job.longitude
            lat != null && lng != null &&
            !lat.isInfinite() && !lat.isNaN() &&
            !lng.isInfinite() && !lng.isNaN() &&
            lat in -90.0..90.0 && lng in -180.0..180.0 &&
            !(lat == 0.0 && lng == 0.0) // Filter out 0,0 coordinates (null island)
        }

        // With nothing to draw, fittedRoutes stays unchanged, so the next non-empty list still
        // fits the camera.
        if (validJobs.isEmpty()) return

        // Fit the camera to the sites only when the route filter changes
        if (fittedRoutes != selectedRoutes) {
            fittedRoutes = selectedRoutes.toSet()
            val boundsBuilder = LatLngBounds.Builder()
            validJobs.forEach { boundsBuilder.include(LatLng(it.latitude!!, it.longitude!!)) }
            val bounds = boundsBuilder.build()

            // If all markers are at the same location, zoom to it instead
            if (bounds.northeast == bounds.southwest) {
                val center = bounds.center
                // Bounds of zero size cannot be fitted with padding, so the camera centers on the
                // single point at zoom 15.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15f))
            } else {
                // Multiple locations: fit all with padding
                val padding = (48 * resources.displayMetrics.density).toInt()
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
            }
        }

        // Cluster by on-screen grid cells, so nearby sites merge at every zoom level
        val clusterPx = 52f * resources.displayMetrics.density
        val clusterBuckets = validJobs.groupBy { job ->
            val point = map.projection.toScreenLocation(
                LatLng(job.latitude!!, job.longitude!!)
            )
            Pair(floor(point.x / clusterPx).toInt(), floor(point.y / clusterPx).toInt())
        }

        clusterBuckets.forEach { (_, jobsInCluster) ->
            if (jobsInCluster.size > 1) {
                // Cluster pin: one pin for several addresses — tap to zoom in
                val centerLat = jobsInCluster.map { it.latitude!! }.average()
                val centerLon = jobsInCluster.map { it.longitude!! }.average()
                val clusterPosition = LatLng(centerLat, centerLon)

                val marker = map.addMarker(
                    MarkerOptions()
                        .position(clusterPosition)
                        .title("${jobsInCluster.size} sites. Tap to explore")
                        .icon(createCardMarkerIcon(jobsInCluster.size.toString(), "sites"))
                )

                marker?.let { clusters[it] = jobsInCluster }
            } else {
                // Single marker
                val job = jobsInCluster.first()
                // A job with no route, or a route with no color, uses "#2196F3". An unparseable
                // color string is caught and falls back to the same opaque blue.
                val color = try {
                    Color.parseColor(routeColorMap[job.route] ?: "#2196F3")
                } catch (e: IllegalArgumentException) {
                    0xFF2196F3.toInt()
                }

                val marker = map.addMarker(
                    MarkerOptions()
                        .position(LatLng(job.latitude!!, job.longitude!!))
                        .title(ClientLabels.formatAddress(job))
                        .snippet("${job.route ?: "Unassigned"} · ${SiteStatus.label(job.jobStatus)}")
                        .icon(createColoredMarkerIcon(color))
                )

                marker?.let { markers[it] = job }
            }
        }
    }

    /**
     * Crew pins at exactly 0.0, 0.0 are skipped. The rest are drawn with a z-index of 10, above
     * site pins at the default of 0.
     */
    private fun addCrewMarkers(map: GoogleMap, crew: List<CrewLocation>) {
        crew.forEach { pin ->
            if (pin.latitude == 0.0 && pin.longitude == 0.0) return@forEach
            val position = LatLng(pin.latitude, pin.longitude)
            val marker = map.addMarker(
                MarkerOptions()
                    .position(position)
                    .title(pin.displayName ?: pin.initials)
                    .snippet("Last seen ${pin.ageLabel} ago")
                    .icon(createCardMarkerIcon(pin.initials, pin.ageLabel))
                    .zIndex(10f)
            )
            marker?.let { crewMarkers.add(it) }
        }
    }

    /**
     * Draws a white disc of 24 dp with a colored disc inset by 4 px, which leaves a white ring. At
     * a density of 2.0 the bitmap is 48 px, and the radii are 24 and 20.
     */
    private fun createColoredMarkerIcon(color: Int): BitmapDescriptor {
        val size = (24 * resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Draw white background circle
        val bgPaint = Paint().apply {
            isAntiAlias = true
            this.color = Color.WHITE
            style = Paint.Style.FILL
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, bgPaint)

        // Draw colored inner circle
        val colorPaint = Paint().apply {
            isAntiAlias = true
            this.color = color
            style = Paint.Style.FILL
        }
        canvas.drawCircle(size / 2f, size / 2f, (size / 2f) - 4, colorPaint)

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    // Rounded card marker: a bold top line and a smaller second line
    private fun createCardMarkerIcon(topLine: String, bottomLine: String): BitmapDescriptor {
        val density = resources.displayMetrics.density
        val width = (56 * density).toInt()
        val height = (40 * density).toInt()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val bgPaint = Paint().apply {
            isAntiAlias = true
            color = 0xFF1E3A5F.toInt()
            style = Paint.Style.FILL
        }
        val cornerRadius = 8f * density
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius, cornerRadius, bgPaint)

        val textPaint = Paint().apply {
            isAntiAlias = true
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = 11f * density
            typeface = Typeface.DEFAULT_BOLD
        }
        canvas.drawText(topLine.ifBlank { "?" }, width / 2f, height * 0.42f, textPaint)

        textPaint.apply {
            textSize = 9f * density
            typeface = Typeface.DEFAULT
        }
        canvas.drawText(bottomLine, width / 2f, height * 0.78f, textPaint)

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    private fun showSearchField() {
        searchView.visibility = android.view.View.VISIBLE
        searchView.requestFocus()
        // Setting isIconified to false makes sure the field is expanded, not collapsed to an icon.
        searchView.isIconified = false
    }

    /**
     * Unlike toggleSearch, this also clears the text, so results return to all jobs for the
     * selected routes.
     */
    private fun hideSearchField() {
        searchView.visibility = android.view.View.GONE
        searchView.setQuery("", false)
        viewModel.loadJobs(selectedRoutes)
    }
}
