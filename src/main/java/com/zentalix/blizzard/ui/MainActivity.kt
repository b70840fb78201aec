/*
 * Hosts the app's main screen once a login check passes, showing one fragment at a time in a
 * container chosen by the bottom navigation tabs or the toolbar menu. Every screen switch goes
 * through loadFragment, which clears the back stack, swaps the fragment and rebuilds the menu. A
 * registered fragment-lifecycle callback then sets the toolbar title from the resumed fragment's
 * class name. Network quality, sync state and notification counts arrive as observed streams and
 * are written into the menu items and a sync banner, so the menu item fields stay null until
 * onCreateOptionsMenu has run. Fragments turn on the toolbar filter and search actions by passing
 * a ToolbarActionHandler to setToolbarHandler.
 */
package com.zentalix.blizzard.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.zentalix.blizzard.BlizzardApplication
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.model.NotificationCounts
import com.zentalix.blizzard.data.repository.AuthRepository
import com.zentalix.blizzard.data.repository.MessagesRepository
import com.zentalix.blizzard.databinding.ActivityMainBinding
import com.zentalix.blizzard.ui.auth.LoginActivity
import com.zentalix.blizzard.ui.clients.ClientsFragment
import com.zentalix.blizzard.ui.export.ExportFragment
import com.zentalix.blizzard.ui.jobs.JobsFragment
import com.zentalix.blizzard.ui.map.MapFragment
import com.zentalix.blizzard.ui.messages.MessagesFragment
import com.zentalix.blizzard.ui.routes.RoutesFragment
import com.zentalix.blizzard.ui.servicerequests.ServiceRequestsFragment
import com.zentalix.blizzard.ui.supplies.SuppliesFragment
import com.zentalix.blizzard.ui.users.UsersFragment
import com.zentalix.blizzard.util.ConnectivityQuality
import com.zentalix.blizzard.util.NetworkStateMonitor
import com.zentalix.blizzard.util.SessionManager
import com.zentalix.blizzard.util.SyncManager
import com.zentalix.blizzard.util.UiColors
import com.zentalix.blizzard.worker.SyncScheduler
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationBarView
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var authRepository: AuthRepository
    
    @Inject
    lateinit var messagesRepository: MessagesRepository
    
    @Inject
    lateinit var networkStateMonitor: NetworkStateMonitor
    
    @Inject
    lateinit var syncManager: SyncManager
    
    @Inject
    lateinit var sessionManager: SessionManager

    /**
     * Assigned only after the login check passes in onCreate.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Toolbar action target of the fragment on screen; null keeps the filter and search items
     * hidden. loadFragment resets it to null before each swap, so an incoming fragment must
     * register again.
     */
    private var currentHandler: ToolbarActionHandler? = null
    /**
     * Taken from the handler when it registers and replaced together with it.
     */
    private var currentSearchView: SearchView? = null
    /**
     * Menu item references are captured in onCreateOptionsMenu and replaced each time the menu is
     * rebuilt; before the first build they are null, which is why every update uses safe calls or
     * returns early.
     */
    private var syncMenuItem: MenuItem? = null
    private var filterMenuItem: MenuItem? = null
    private var searchMenuItem: MenuItem? = null
    private var userMenuItem: MenuItem? = null
    
    private var messagesMenuItem: MenuItem? = null
    private var serviceRequestsMenuItem: MenuItem? = null
    private var suppliesMenuItem: MenuItem? = null
    /**
     * Last counts from the repository flow, kept so a menu rebuilt later can show them at once.
     */
    private var notificationCounts: NotificationCounts? = null

    /**
     * The login check runs before any view is inflated, and the fragment callback and back-stack
     * listener are registered before the first tab is selected, so the first screen already gets
     * its title and up-arrow state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val isLoggedIn = authRepository.isLoggedIn()
        Log.d("MainActivity", "onCreate - isLoggedIn: $isLoggedIn")
        if (!isLoggedIn) {
            Log.d("MainActivity", "User not logged in, navigating to LoginActivity")
            // Returning here skips all view setup, because the activity is already finishing.
            navigateToLogin()
            return
        }
        
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupBottomNavigation()
        // Fires for each resumed fragment, including ones that fragments push onto the back stack
        // themselves; false means nested child fragments are not reported, so only top-level
        // screens set the title.
        supportFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, fragment: Fragment) {
                updateScreenTitle(fragment)
            }
            },
            false
        )

        // Start observing network quality and sync state
        observeNetworkState()
        observeSyncState()
        setupNotificationBadges()

        // Start continuous sync observers
        (application as? BlizzardApplication)?.startSyncObservers()

        // Keeps the up arrow in step when entries are pushed or popped outside loadFragment.
        supportFragmentManager.addOnBackStackChangedListener {
            updateUpNavigation()
        }

        // On a fresh start, setting the selected item fires the tab listener, which loads
        // JobsFragment. After recreation the fragment manager restores the shown fragment itself,
        // so only the up arrow is refreshed.
        if (savedInstanceState == null) {
            // Load default fragment
            binding.bottomNavigation.selectedItemId = R.id.nav_jobs
        } else {
            updateUpNavigation()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun navigateToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so pressing back on the login
        // screen cannot return here; finish ends this activity as well.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        binding.toolbar.setTitleTextColor(UiColors.primaryText(this))
        // Pops a single entry at a time; the check skips clicks that arrive while the back stack
        // is empty.
        binding.toolbar.setNavigationOnClickListener {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Looks up the resumed fragment's simple class name with an exact, case-sensitive match; any
     * class not listed falls back to the app name.
     */
    private fun updateScreenTitle(fragment: Fragment) {
        val titles = mapOf(
            "ClientsFragment" to "Clients",
            "JobsFragment" to "Sites",
            "MapFragment" to "Map",
            "RoutesFragment" to "Routes",
            "ClientDetailFragment" to "Client",
            "ClientEditFragment" to "Edit client",
            "JobDetailFragment" to "Site",
            "JobEditFragment" to "Edit site",
            "RouteDetailFragment" to "Route details",
            "RouteProcessingFragment" to "Route progress",
            "WorkOrderDetailFragment" to "Log work",
            "MessagesFragment" to "Messages",
            "SuppliesFragment" to "Supplies",
            "ExportFragment" to "Export data",
            "UsersFragment" to "Users",
            "UserEditFragment" to "Edit user",
            "ServiceRequestsFragment" to "Service requests"
        )
        val title = titles[fragment::class.java.simpleName] ?: getString(R.string.app_name)
        supportActionBar?.title = title
        updateUpNavigation()
    }

    /**
     * The up arrow shows only while the back stack holds at least one entry, and the tint is
     * reapplied each time this runs.
     */
    private fun updateUpNavigation() {
        val canGoBack = supportFragmentManager.backStackEntryCount > 0
        supportActionBar?.setDisplayHomeAsUpEnabled(canGoBack)
        supportActionBar?.setDisplayShowHomeEnabled(canGoBack)
        binding.toolbar.navigationIcon?.setTint(UiColors.primaryText(this))
    }

    /**
     * Runs again on every invalidateOptionsMenu, so the item fields are captured afresh from the
     * new menu each time, and the cached counts and sync state are written back into it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        syncMenuItem = menu.findItem(R.id.action_sync)
        filterMenuItem = menu.findItem(R.id.action_filter)
        searchMenuItem = menu.findItem(R.id.action_search)
        userMenuItem = menu.findItem(R.id.action_user)
        messagesMenuItem = menu.findItem(R.id.action_messages)
        serviceRequestsMenuItem = menu.findItem(R.id.action_service_requests)
        suppliesMenuItem = menu.findItem(R.id.action_supplies)
        for (i in 0 until menu.size()) {
            // mutate gives each icon its own drawable state before tinting, so the tint does not
            // spill onto other users of the same drawable resource.
            menu.getItem(i).icon?.mutate()?.setTint(UiColors.primaryText(this))
        }
        
        // Hide filter and search by default (only show when handler is set)
        filterMenuItem?.isVisible = false
        searchMenuItem?.isVisible = false

        val userSubMenu = userMenuItem?.subMenu
        // Manage users shows only for a super admin and export only for users who can edit; both
        // are checked again on every rebuild.
        userSubMenu?.findItem(R.id.action_manage_users)?.isVisible = sessionManager.isSuperAdmin()
        userSubMenu?.findItem(R.id.action_export_data)?.isVisible = sessionManager.canEdit()

        updateSyncIcon()
        notificationCounts?.let { updateNotificationBadges(it) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                    true
                } else {
                    // With nothing to pop, false reports the home item as unhandled.
                    false
                }
            }
            R.id.action_sync -> {
                handleSyncClick()
                true
            }
            R.id.action_filter -> {
                // Does nothing when no handler is set, which matches the item being hidden then.
                currentHandler?.onFilterClick()
                true
            }
            R.id.action_search -> {
                currentHandler?.onSearchClick()
                true
            }
            R.id.action_messages -> {
                // Menu screens go through loadFragment, so they replace the current tab's screen
                // with an empty back stack instead of stacking on top.
                loadFragment(MessagesFragment())
                true
            }
            R.id.action_service_requests -> {
                loadFragment(ServiceRequestsFragment())
                true
            }
            R.id.action_supplies -> {
                loadFragment(SuppliesFragment())
                true
            }
            R.id.action_manage_users -> {
                loadFragment(UsersFragment())
                true
            }
            R.id.action_export_data -> {
                handleExportData()
                true
            }
            R.id.action_logout -> {
                handleLogout()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun setToolbarHandler(handler: ToolbarActionHandler?) {
        currentHandler = handler
        currentSearchView = handler?.getSearchView()
        
        // Update filter and search icons immediately
        val hasHandler = handler != null
        // Visibility is set at once on the current items so the change shows without waiting; the
        // posted invalidateOptionsMenu rebuilds the menu on a later pass of the main thread, where
        // onPrepareOptionsMenu applies the same rule.
        filterMenuItem?.isVisible = hasHandler
        searchMenuItem?.isVisible = hasHandler
        
        // Force menu invalidation to refresh icons
        binding.toolbar.post {
            invalidateOptionsMenu()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Always update filter and search visibility based on current handler
        val hasHandler = currentHandler != null
        // Looked up again because the menu passed in may be a newly built one; visibility depends
        // on currentHandler alone.
        filterMenuItem = menu.findItem(R.id.action_filter)
        searchMenuItem = menu.findItem(R.id.action_search)
        filterMenuItem?.isVisible = hasHandler
        searchMenuItem?.isVisible = hasHandler
        return super.onPrepareOptionsMenu(menu)
    }

    private fun handleExportData() {
        loadFragment(ExportFragment())
    }
    
    private fun handleLogout() {
        // Navigation waits inside the coroutine until logout returns; the lifecycle scope cancels
        // both if the activity is destroyed first.
        lifecycleScope.launch {
            authRepository.logout()
            navigateToLogin()
        }
    }

    private fun handleSyncClick() {
        // The network state is checked again before choosing a branch: offline only informs the
        // user, poor hands the work to a background job through SyncScheduler, and any other
        // quality syncs right away.
        networkStateMonitor.checkInitialState()
        
        when (networkStateMonitor.quality()) {
            ConnectivityQuality.OFFLINE -> {
                Toast.makeText(this, "Offline. Showing saved data. Sync when online.", Toast.LENGTH_SHORT).show()
            }
            ConnectivityQuality.POOR -> {
                Toast.makeText(
                    this,
                    "Connection too weak. Changes stay on this device until it improves.",
                    Toast.LENGTH_LONG
                ).show()
                SyncScheduler.enqueueSoon(this)
            }
            else -> {
                // While syncAll runs, the item is disabled and its icon dimmed to 128 of 255
                // alpha, so repeated taps cannot start a second sync from here; both are restored
                // once the call returns.
                syncMenuItem?.isEnabled = false
                syncMenuItem?.icon?.alpha = 128
                lifecycleScope.launch {
                    val result = syncManager.syncAll(false)
                    syncMenuItem?.isEnabled = true
                    syncMenuItem?.icon?.alpha = 255
                    // A failed sync keeps its message on screen longer by using LENGTH_LONG.
                    Toast.makeText(
                        this@MainActivity,
                        result.message,
                        if (result.success) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
                    ).show()
                    updateSyncIcon()
                }
            }
        }
    }

    private fun observeNetworkState() {
        // Each quality change, and the current value that LiveData delivers on observe if it has
        // one, refreshes the icon and recounts pending changes.
        networkStateMonitor.qualityLive.observe(this) {
            updateSyncIcon()
            lifecycleScope.launch { syncManager.refreshPendingCounts() }
        }
    }

    /**
     * Wires the banner in two parts: a click opens a dialog built from the current state and a
     * pending-work summary, and a collector repaints the banner for every new uiState.
     */
    private fun observeSyncState() {
        binding.syncBanner.isFocusable = true
        binding.syncBanner.contentDescription =
            "Sync status. Tap for details and retry."
        binding.syncBanner.setOnClickListener {
            lifecycleScope.launch {
                val state = syncManager.uiState.value
                val overview = syncManager.pendingWorkSummary()
                val message = TextView(this@MainActivity).apply {
                    text = buildString {
                        append(state.bannerText())
                        append("\n\n")
                        append(overview)
                        append(
                            "\n\n" +
                                "Pending changes stay saved on this device until the server accepts them."
                        )
                    }
                    setTextColor(UiColors.primaryText(this@MainActivity))
                    // 24 dp converted to pixels with the screen density, e.g. 24 × 2.0 = 48 px on
                    // each side.
                    val padding = (24 * resources.displayMetrics.density).toInt()
                    setPadding(padding, padding, padding, padding)
                    setTextIsSelectable(true)
                }
                val scroll = ScrollView(this@MainActivity).apply {
                    addView(message)
                }

                // The dialog's Sync now button reuses handleSyncClick, so the same quality checks
                // apply as for the toolbar item.
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle("Saved work and sync")
                    .setView(scroll)
                    .setPositiveButton("Sync now") { _, _ -> handleSyncClick() }
                    .setNegativeButton("Close", null)
                    .show()
            }
        }

        // launchIn on the lifecycle scope keeps collecting until the activity is destroyed,
        // including while it is stopped.
        syncManager.uiState
            .onEach { state ->
                binding.syncBanner.visibility = View.VISIBLE
                binding.syncBanner.text = state.bannerText()
                binding.syncBanner.contentDescription =
                    "${state.bannerText()}. Tap for saved work and sync details."
                // The first matching case wins, so an active sync sets the banner colour even when
                // offline or with pending work; the pending-count colour applies only when not
                // syncing and quality is neither OFFLINE nor POOR.
                binding.syncBanner.setBackgroundColor(
                    when {
                        state.isSyncing -> 0xFF0F766E.toInt()
                        state.quality == ConnectivityQuality.OFFLINE -> 0xFF334155.toInt()
                        state.quality == ConnectivityQuality.POOR -> 0xFFB45309.toInt()
                        state.pendingCount > 0 -> 0xFF1D4ED8.toInt()
                        else -> 0xFF166534.toInt()
                    }
                )
                updateSyncIcon()
            }
            .launchIn(lifecycleScope)

        // Asks for a first count so the banner does not wait for a network change to show pending
        // work.
        lifecycleScope.launch { syncManager.refreshPendingCounts() }
    }

    private fun updateSyncIcon() {
        // Returns early until the menu exists. Quality picks the icon, alpha and title, e.g. GOOD
        // with 3 pending changes gives the title "Sync (3)"; any other quality leaves the item
        // unchanged apart from the tint.
        val item = syncMenuItem ?: return
        when (networkStateMonitor.quality()) {
            ConnectivityQuality.OFFLINE -> {
                item.setIcon(R.drawable.ic_sync_offline)
                item.icon?.alpha = 255
                item.title = "Offline"
            }
            ConnectivityQuality.POOR -> {
                item.setIcon(R.drawable.ic_sync)
                item.icon?.alpha = 160
                item.title = "Poor connection"
            }
            ConnectivityQuality.GOOD -> {
                item.setIcon(R.drawable.ic_sync)
                item.icon?.alpha = 255
                val pending = syncManager.uiState.value.pendingCount
                item.title = if (pending > 0) "Sync ($pending)" else "Sync"
            }
            else -> Unit
        }
        // Tinting comes last because setIcon puts in a new drawable that lacks any earlier tint.
        item.icon?.mutate()?.setTint(UiColors.primaryText(this))
    }

    private fun setupBottomNavigation() {
        // Each selection builds a new fragment instance. Tapping the current tab again is ignored
        // by the reselect listener while the tab's own screen shows.
        val selectTab = NavigationBarView.OnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_jobs -> {
                    loadFragment(JobsFragment())
                    true
                }
                R.id.nav_map -> {
                    loadFragment(MapFragment())
                    true
                }
                R.id.nav_routes -> {
                    loadFragment(RoutesFragment())
                    true
                }
                R.id.nav_clients -> {
                    loadFragment(ClientsFragment())
                    true
                }
                else -> false
            }
        }
        // Returning true marks the tapped item as selected; false for an unknown id leaves the
        // selection unchanged.
        binding.bottomNavigation.setOnItemSelectedListener(selectTab)

        // Ignore reselection of the current tab so it is not reloaded. A screen opened from the
        // toolbar menu takes the tab's place with no back stack; then the tap loads the tab again.
        binding.bottomNavigation.setOnItemReselectedListener { item ->
            val shown = supportFragmentManager.findFragmentById(binding.fragmentContainer.id)
            // Example: after Supplies is opened from the menu, the bar still marks the old tab, so
            // tapping it counts as a reselection; Supplies is not a tab screen and nothing is
            // stacked, so the tab loads again. With a detail screen stacked on a tab, the count is
            // above zero and the tap does nothing.
            if (supportFragmentManager.backStackEntryCount == 0 &&
                shown !is JobsFragment && shown !is MapFragment && shown !is RoutesFragment && shown !is ClientsFragment
            ) {
                selectTab.onNavigationItemSelected(item)
            }
        }
    }

    private fun setupNotificationBadges() {
        // The outer launch only starts a child collection in its own scope, so collection stops
        // together with the lifecycle scope.
        lifecycleScope.launch {
            messagesRepository.getNotificationCountsFlow()
                .onEach { counts ->
                    updateNotificationBadges(counts)
                }
                .launchIn(this)
        }
    }

    /**
     * The counts are kept, so a menu created later (every screen change rebuilds it) shows them
     * too. Counts above 99 are capped, e.g. 150 shows as "Messages (99+)".
     */
    private fun updateNotificationBadges(counts: NotificationCounts) {
        // Stored before the menu items are touched, since they are null until the menu is first
        // built and onCreateOptionsMenu reads this field back.
        notificationCounts = counts
        // Update Messages badge - show count if > 0
        messagesMenuItem?.let { item ->
            item.title = if (counts.newMessages > 0) {
                "Messages (${if (counts.newMessages > 99) "99+" else counts.newMessages})"
            } else {
                "Messages"
            }
        }
        
        // Update Service Requests badge
        serviceRequestsMenuItem?.let { item ->
            item.title = if (counts.pendingServiceRequests > 0) {
                "Service Requests (${if (counts.pendingServiceRequests > 99) "99+" else counts.pendingServiceRequests})"
            } else {
                "Service Requests"
            }
        }
    }

    /**
     * Every switch clears the whole back stack first, so a new screen never sits above a detail
     * screen. The old handler is dropped, so the incoming fragment starts with filter and search
     * hidden until it registers.
     */
    private fun loadFragment(fragment: Fragment) {
        setToolbarHandler(null)
        if (supportFragmentManager.backStackEntryCount > 0) {
            // POP_BACK_STACK_INCLUSIVE with a null name pops every entry, not just the top one.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(binding.fragmentContainer.id, fragment)
        // commit is asynchronous, so the menu rebuild is posted to run on a later main-thread pass
        // instead of being called directly.
        transaction.commit()
        
        // Ensure menu is updated after fragment transaction
        binding.toolbar.post {
            invalidateOptionsMenu()
        }
    }
}
