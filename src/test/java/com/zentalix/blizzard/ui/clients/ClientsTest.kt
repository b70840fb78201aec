/*
 * Exercises the clients list and client detail screens: search, route filtering, the controls each
 * role gets, the dial and email intents, opening a site and the new-site form, and offline
 * browsing. Each test signs in, opens the clients tab through openClients, and uses the window's
 * decor view as the root for text and content-description lookups. listed reduces the screen to
 * which of the known client names appear, kept in the order of names rather than their order on
 * screen. Offline checks compare server request counts taken before and after, to show the data
 * came from the device.
 */
package com.zentalix.blizzard.ui.clients

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.ui.jobs.JobDetailFragment
import com.zentalix.blizzard.ui.jobs.JobEditFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The clients list and client detail. A tall screen lays out every row of the list. */
@Config(qualifiers = "w400dp-h3000dp")
class ClientsTest : AppTest() {
    /**
     * The four clients the server holds; listed and the first assertion use this order.
     */
    private val names = listOf("Maple Grove Homeowners", "Bob Baker", "Carol Smith", "Springfield Public Library")

    private fun openClients(main: MainActivity): View {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = R.id.nav_clients
        // "2 sites" shows once the list is hydrated with each client's sites.
        waitUntil("the clients list") { shown(main) is ClientsFragment && findAll(main.window.decorView, "2 sites").isNotEmpty() }
        return main.window.decorView
    }

    /**
     * Filters names, so the result follows the order of this list and not the order of the rows.
     */
    private fun listed(root: View) = names.filter { findAll(root, it).isNotEmpty() }

    private fun filterRoutes(main: MainActivity, vararg routes: String) {
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_filter))
        // performClick toggles a CheckBox, so each route passed must start unchecked to end up
        // selected.
        routes.forEach { (find(dialog(), it) as CheckBox).performClick() }
        tap(dialog(), "Apply")
    }

    private fun openClient(main: MainActivity, root: View, name: String) {
        tap(root, name)
        // The "Sites" heading marks the detail as loaded.
        waitUntil("the client's detail") { shown(main) is ClientDetailFragment && findAll(root, "Sites").isNotEmpty() }
    }

    @Test
    fun clientsListSearchesFiltersByRouteAndAddOpensTheEditScreen() {
        val main = signIn("admin", "admin123")
        val root = openClients(main)
        assertEquals(names, listed(root))
        // Each client row shows one "Route:" label. Sorting both sides compares the labels
        // whatever the row order, with South twice for Bob Baker and Carol Smith.
        assertEquals(listOf("Route: North", "Route: South", "Route: South", "Route: Downtown").sorted(),
            findAll(root, "Route:").map { (it as android.widget.TextView).text.toString() }.sorted())

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_search))
        (shown(main) as ClientsFragment).getSearchView().setQuery("bakery", true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the search's debounce
        waitUntil("the search result") { listed(root) == listOf("Bob Baker") }

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_search)) // closing the search lists all again
        waitUntil("the full list") { listed(root) == names }
        filterRoutes(main, "South")
        // Only Bob Baker and Carol Smith are on the South route, matching the two South labels
        // above.
        waitUntil("the South clients") { listed(root) == listOf("Bob Baker", "Carol Smith") }

        described(root, "Add client").single { it.isShown }.performClick()
        waitUntil("the new-client form") { shown(main) is ClientEditFragment && shown(main)!!.isResumed }
        // A new client opens with either no client_id or an id of 0; both read as 0 here.
        assertEquals(0, shown(main)!!.arguments?.getInt("client_id") ?: 0)
    }

    @Test
    fun clientDetailCallsEmailsOpensItsSitesAddsASiteAndEdits() {
        val main = signIn("admin", "admin123")
        val root = openClients(main)
        openClient(main, root, "Maple Grove Homeowners")
        find(root, "Gate code 4411")
        find(root, "Route: North")

        tap(root, "Call 555-0101")
        // The phone row starts a dial intent with a tel: URI instead of placing a call.
        shadowOf(main).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:555-0101", it.dataString) }
        tap(root, "Email mary@maplegrove.test")
        shadowOf(main).nextStartedActivity.let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto", it.data!!.scheme)
            assertEquals("mary@maplegrove.test", it.data!!.schemeSpecificPart) }

        tap(root, "120 Maple Ave, Springfield, MN")
        waitUntil("the site") { shown(main) is JobDetailFragment && shown(main)!!.isResumed }
        // The site at 120 Maple Ave belongs to client 1 and has job id 102.
        assertEquals(102, shown(main)!!.requireArguments().getInt("job_id"))
        main.onBackPressedDispatcher.onBackPressed()
        waitUntil("the client again") { shown(main) is ClientDetailFragment && findAll(root, "Add site").isNotEmpty() }

        tap(root, "Add site")
        waitUntil("the new-site form") { shown(main) is JobEditFragment && shown(main)!!.isResumed }
        // Add site passes the client's id, 1, and a job_id of 0 for a site not yet created.
        shown(main)!!.requireArguments().let { assertEquals(1, it.getInt("client_id")); assertEquals(0, it.getInt("job_id")) }
        main.onBackPressedDispatcher.onBackPressed()
        waitUntil("the client again") { shown(main) is ClientDetailFragment && findAll(root, "Add site").isNotEmpty() }

        described(root, "Edit client").single { it.isShown }.performClick()
        waitUntil("the client's form") { shown(main) is ClientEditFragment && findAll(root, "Maple Grove HOA").isNotEmpty() }
        find(root, "mary@maplegrove.test")
    }

    @Test
    fun aCrewUserSeesClientsButCannotAddOrEditThem() {
        val main = signIn("crew", "crew123")
        val root = openClients(main)
        // For a crew user the add control may still exist in the view tree, so the check is that
        // none of them is shown.
        assertTrue(described(root, "Add client").none { it.isShown })
        openClient(main, root, "Bob Baker")
        find(root, "Call 555-0122")
        assertTrue(findAll(root, "Add site").isEmpty())
        assertTrue(described(root, "Edit client").none { it.isShown })
    }

    @Test
    fun offlineTheRouteFilterAndTheDetailComeFromTheLocalDatabase() {
        val main = signIn("admin", "admin123")
        val root = openClients(main)
        // Counted before going offline, so the equal count at the end proves no clients request
        // was made afterwards.
        val asked = server.requestCount("clients")
        setOnline(false)
        filterRoutes(main, "North", "Downtown")
        waitUntil("the local North and Downtown clients") { 
            // Both kept clients have two sites, so two "2 sites" labels show that the site counts
            // also come from the local database.
            listed(root) == listOf("Maple Grove Homeowners", "Springfield Public Library") && findAll(root, "2 sites").size == 2 }
        openClient(main, root, "Springfield Public Library")
        find(root, "Route: Downtown")
        assertEquals(asked, server.requestCount("clients"))
    }
}
