/*
 * Tests the Routes tab and a route's detail screen against the test server, online and offline,
 * for crew, operator, admin and superadmin users. `openRoute` and `manageRoute` take the UI to a
 * route, `changeStatus` and `resetRoute` act on its sites, and the results are checked on the
 * server through `BlizzardApiService` or in the local Room tables. In the offline tests,
 * `signInOffline` first pulls everything to the device, and `syncOnline` later sends the queued
 * changes. The helper that walks the view tree finds spinners, lists and dialog buttons that the
 * text-based helpers cannot reach.
 */
package com.zentalix.blizzard.ui.routes

import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.data.repository.WorkOrderRepository
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.ui.workorder.WorkOrderDetailFragment
import com.zentalix.blizzard.util.SyncManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w400dp-h1000dp")
class RoutesTest : AppTest() {

    /**
     * These getters resolve the singleton on every use instead of holding one instance in a field.
     */
    private val api get() = singleton<BlizzardApiService>()
    private val db get() = singleton<BlizzardDatabase>()
    private val sync get() = singleton<SyncManager>()
    /**
     * Reads from the server, not from the local database, so the assertions show what the server
     * actually holds.
     */
    private fun siteStatus(id: Int) = runBlocking { api.getJob(id).body()!!.item()!!.jobStatus }
    /**
     * `single` fails unless exactly one route has this id.
     */
    private fun route(id: Int) = runBlocking { api.getRoutes().body()!!.items().single { it.id == id } }

    /**
     * Depth-first search that puts the root before its children, so the results follow layout
     * order.
     */
    private fun <T : View> viewsOf(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)!!) else emptyList()) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viewsOf(g.getChildAt(it), type) } } ?: emptyList())

    /** Opens the Routes tab and picks [route] in its spinner. */
    private fun openRoute(main: MainActivity, route: String): View {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = R.id.nav_routes
        waitUntil("the Routes screen") { (shown(main) as? RoutesFragment)?.isResumed == true }
        val root = main.window.decorView
        // Fails if the screen holds anything other than exactly one spinner.
        val spinner = viewsOf(root, Spinner::class.java).single()
        waitUntil("the routes") { spinner.adapter != null }
        // Picks the position whose item equals the name; `first` throws if no route has that name.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == route })
        return root
    }

    /** Opens [route]'s "Manage Route" screen and waits for its sites. */
    private fun manageRoute(main: MainActivity, route: String, firstSite: String): View {
        val root = openRoute(main, route)
        waitUntil("the route's sites") { findAll(root, firstSite).isNotEmpty() }
        tap(root, "Manage Route")
        waitUntil("the route detail") { (shown(main) as? RouteDetailFragment)?.isResumed == true }
        // Waits until the detail list has bound at least two rows, so both sites can be dragged.
        waitUntil("the route detail's sites") { viewsOf(shown(main)!!.requireView(), RecyclerView::class.java).single().childCount > 1 }
        return root
    }

    /** Taps "Edit Route" until its dialog shows, as a user does while the route itself still loads. */
    private fun editRoute(root: View) =
        waitUntil("the edit dialog") { tap(root, "Edit Route"); ShadowDialog.getLatestDialog()?.isShowing == true }

    /** Long-presses the site showing [text] and picks [option] in the status dialog. */
    private fun changeStatus(root: View, text: String, option: String) {
        var view: View? = find(root, text)
        // The text sits inside the row, so this climbs the parents to the first long-clickable
        // one; if there is none, the `!!` below fails.
        while (view != null && !view.isLongClickable) view = view.parent as? View
        view!!.performLongClick()
        waitUntil("the status dialog") { dialog().isShown }
        val row = find(dialog(), option)
        val list = viewsOf(dialog(), AbsListView::class.java).single()
        // Clicks the option's row at its own position in the dialog's list, as a tap would.
        list.performItemClick(row, list.getPositionForView(row), 0)
    }

    /**
     * Clicks the only button in the dialog whose text matches exactly; `single` fails on none or
     * on duplicates.
     */
    private fun button(text: String) = viewsOf(dialog(), Button::class.java).single { it.text == text }.performClick()

    private fun resetRoute(root: View) {
        tap(root, "Reset Route")
        button("Reset")
    }

    /** Signs in as crew, keeps the sites on the device and takes the network away. */
    private fun signInOffline(): MainActivity {
        val main = signIn("crew", "crew123")
        // The sync must succeed so that every site is on the device before the network goes away.
        runBlocking { assertTrue(sync.syncAll().success) }
        setOnline(false)
        settle() // a sync the start queued may still be pulling sites
        waitUntil("no sync running") { !sync.uiState.value.isSyncing }
        return main
    }

    /** Gives the network back, taps Sync and waits for the queue to go up. */
    private fun syncOnline(main: MainActivity) {
        setOnline(true)
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sync))
        // Done only when the pending queue is empty and no sync is still running.
        waitUntil("the queue to go up") { runBlocking { db.pendingMutationDao().count() } == 0 && !sync.uiState.value.isSyncing }
    }

    @Test
    fun crewPicksARouteChangesASiteResetsTheRouteAndOpensASite() {
        val main = signIn("crew", "crew123")
        val root = openRoute(main, "North")
        waitUntil("North's sites") { findAll(root, "100 Maple Ave").isNotEmpty() }
        find(root, "1 of 2 sites completed")
        assertTrue(findAll(root, "120 Maple Ave").isEmpty()) // the done site is not listed

        changeStatus(root, "100 Maple Ave", "Mark in process")
        waitUntil("the new status") { findAll(root, "In process").isNotEmpty() }
        // The status change reaches the server at once while online.
        assertEquals("in_process", siteStatus(101))

        resetRoute(root)
        waitUntil("the reset") { findAll(root, "120 Maple Ave").isNotEmpty() }
        find(root, "0 of 2 sites completed")
        // The reset turns the done site 102 back to waiting on the server.
        assertEquals("waiting", siteStatus(102))

        tap(root, "100 Maple Ave")
        waitUntil("the site") { shown(main) is WorkOrderDetailFragment }
    }

    @Test
    fun offlineStatusChangeAndResetAreAppliedLocallyQueuedAndSentBySync() {
        val main = signInOffline()
        // A site whose client has only a first name shows that name alone.
        runBlocking { db.jobDao().updateJob(db.jobDao().getJobById(101)!!.copy(clientName = null, firstName = "John", lastName = null)) }

        val root = openRoute(main, "North")
        waitUntil("North's sites") { findAll(root, "100 Maple Ave").isNotEmpty() }
        // `findAll` can match longer texts, so this checks for a view whose whole text is "John".
        waitUntil("the first name alone") { findAll(root, "John").any { (it as TextView).text == "John" } }

        changeStatus(root, "100 Maple Ave", "Skip this site")
        // A skipped site drops out of the list, like a done one.
        waitUntil("the skipped site to leave the list") { findAll(root, "100 Maple Ave").isEmpty() }
        resetRoute(root)
        waitUntil("the reset") { findAll(root, "120 Maple Ave").isNotEmpty() }
        runBlocking {
            assertEquals("skip", db.jobDao().getJobById(101)!!.jobStatus)
            // Both actions are queued in the order they happened: the status change, then the
            // reset.
            assertEquals(listOf("UPDATE_JOB_STATUS", "RESET_ROUTE"), db.pendingMutationDao().getAll().map { it.kind })
        }
        // Nothing has been sent yet, so the server still shows 102 as done.
        assertEquals("done", siteStatus(102))

        syncOnline(main)
        assertEquals("skip", siteStatus(101))
        // After the replay, the reset has set 102 to waiting but left the skipped site 101 as
        // skipped, both locally and on the server.
        assertEquals("waiting", siteStatus(102))
    }

    @Test
    fun aSiteDoneOfflineAfterAnOfflineResetIsStillDoneAfterSync() {
        val main = signInOffline()
        val root = openRoute(main, "North")
        waitUntil("North's sites") { findAll(root, "100 Maple Ave").isNotEmpty() }
        resetRoute(root)
        waitUntil("the reset") { findAll(root, "120 Maple Ave").isNotEmpty() }
        runBlocking { singleton<WorkOrderRepository>().updateJobStatus(102, "done") } // as completing its work does

        syncOnline(main)
        // The reset was queued before the later done, so after the queue is replayed the server
        // must end with done.
        assertEquals("done", siteStatus(102))
    }

    @Test
    fun adminReordersARoutesSitesByDragAndEditsItsNameAndColour() {
        val main = signIn("admin", "admin123")
        val root = manageRoute(main, "North", "100 Maple Ave")

        // A drag calls the ItemTouchHelper's callback, which ItemTouchHelper keeps as it decorates the list.
        val list = viewsOf(shown(main)!!.requireView(), RecyclerView::class.java).single()
        // The helper is found among the list's item decorations; `single` fails unless exactly one
        // is an ItemTouchHelper.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // Reads the private `mCallback` field by reflection, since the callback has no public
        // getter.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Moves the first row onto the second, so the two sites swap; the server order becomes 102
        // then 101.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0)!!, list.findViewHolderForAdapterPosition(1)!!)
        waitUntil("the order to be saved") { ShadowToast.getTextOfLatestToast() == "Order saved" }
        assertEquals(listOf(102, 101), runBlocking { api.getJobs(route = "North").body()!!.items().map { it.id } })

        editRoute(root)
        (find(dialog(), "Route name") as EditText).setText("North Shore")
        tap(dialog(), "Teal")
        button("Save")
        waitUntil("the route update") { ShadowToast.getTextOfLatestToast() == "Route updated" }
        // Picking Teal saves its hex code with the new name.
        assertEquals("North Shore" to "#00897B", route(1).let { it.routeName to it.color })
    }

    @Test
    fun routeEditRefusesABadColourAndShowsTheServersRefusal() {
        val main = signIn("super", "super123")
        val root = manageRoute(main, "North", "100 Maple Ave")
        editRoute(root)
        val colour = find(dialog(), "Route color") as EditText
        // A three-digit code is refused in the dialog before anything is sent, as the zero request
        // count shows.
        colour.setText("#FFF")
        button("Save")
        assertEquals("Use a color such as #2196F3", colour.error)
        assertEquals(0, server.requestCount("routes/1"))

        colour.setText("#123456")
        val name = find(dialog(), "Route name") as EditText
        name.setText("South")
        button("Save")
        // The server's refusal is shown as an error on the name field.
        waitUntil("the server's answer") { name.error != null }
        assertEquals("Failed to update route", name.error)
        // The dialog stays open and the route keeps its old name after a refusal.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("North", route(1).routeName)
    }

    @Test
    fun operatorManagesARouteButMayNotEditIt() {
        val main = signIn("office", "office123")
        val root = manageRoute(main, "South", "5 Oven St")
        find(root, "42 Birch Rd")
        // The operator can open the route's detail screen, but it has no Edit Route button.
        assertTrue(findAll(root, "Edit Route").isEmpty())
    }
}
