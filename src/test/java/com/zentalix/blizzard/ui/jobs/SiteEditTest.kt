/*
 * Tests the site form, reached from a site's screen or from a client's "Add site". It checks which
 * fields, route and services are sent, the required address, the network needed to create a site,
 * a save the server refuses, and an offline edit that is stored locally, queued and later sent by
 * a sync. Results are checked on both sides: through the API service directly (serverSite,
 * serverSites) and through the local database's job, service and pending-mutation tables. Each
 * flow waits in waitForForm until the route spinner is filled, and save waits for the expected
 * toast rather than for a change of screen.
 */
package com.zentalix.blizzard.ui.jobs

import android.widget.EditText
import android.widget.Spinner
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.ui.clients.ClientDetailFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Creating a site from a client and editing one from its site screen. */
@Config(qualifiers = "h1600dp") // every site of the list on screen
class SiteEditTest : AppTest() {
    private val api get() = singleton<BlizzardApiService>()
    private val db get() = singleton<BlizzardDatabase>()
    /**
     * Reads a site straight from the API rather than through the app's screens. Each !! fails the
     * test if the body or the item is missing.
     */
    private fun serverSite(id: Int) = runBlocking { api.getJob(id).body()!!.item()!! }
    private fun serverSites() = runBlocking { api.getJobs().body()!!.items() }

    private fun field(main: MainActivity, tag: String) = main.window.decorView.findViewWithTag<EditText>(tag)!!

    private fun chooseRoute(main: MainActivity, name: String) {
        val spinner = main.window.decorView.findViewWithTag<Spinner>("route")!!
        // Selects the spinner position whose adapter item equals the name. first throws
        // NoSuchElementException if no route by that name is loaded.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == name })
    }

    /** Waits for the form with its routes loaded. */
    private fun waitForForm(main: MainActivity) = waitUntil("the site form") {
        // A spinner with one entry or none is treated as not yet filled with routes.
        shown(main) is JobEditFragment && (main.window.decorView.findViewWithTag<Spinner>("route")?.adapter?.count ?: 0) > 1
    }

    private fun openEdit(address: String): MainActivity {
        val main = openSite("admin", "admin123", address)
        described(main.window.decorView, "Edit site").single().performClick()
        waitForForm(main)
        // The address field holding the site's own address shows the form was filled from the
        // stored site.
        waitUntil("the site's fields") { field(main, "address").text.toString() == address }
        return main
    }

    private fun openNewSite(client: String): MainActivity {
        val main = signIn("admin", "admin123")
        val root = main.window.decorView
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = R.id.nav_clients
        waitUntil("the client in the list") { findAll(root, client).isNotEmpty() }
        tap(root, client)
        waitUntil("the client screen") { shown(main) is ClientDetailFragment && findAll(root, "Add site").isNotEmpty() }
        tap(root, "Add site")
        waitForForm(main)
        return main
    }

    private fun save(main: MainActivity, toast: String = "Site saved") {
        tap(main.window.decorView, "Save site")
        // Waits on the text of the latest toast, so each call names the message the save is
        // expected to end with.
        waitUntil("\"$toast\"") { ShadowToast.getTextOfLatestToast() == toast }
    }

    @Test
    fun editingASiteSendsItsFieldsRouteAndServices() {
        val main = openEdit("100 Maple Ave")
        val root = main.window.decorView
        field(main, "notes").setText("Pile by the gate")
        chooseRoute(main, "South")
        field(main, "service_0_plow_length").setText("150") // kept as the cards are rebuilt below
        // Archives the second service card, at index 1, which the assertions below read as service
        // 1002 with enabled set to 0.
        findAll(root, "Archive Service")[1].performClick()
        tap(root, "Add Service")
        // The added card follows the two existing ones at indexes 0 and 1, so its fields carry the
        // service_2 prefix.
        field(main, "service_2_plow_length").setText("30")
        save(main)
        waitUntil("the site screen") { shown(main) is JobDetailFragment }

        val site = serverSite(101)
        assertEquals("Pile by the gate" to "South", site.plowingNotes to site.route)
        val services = site.services!!.associateBy { it.id }
        assertEquals(0, services[1002]!!.enabled)
        assertEquals(150.0, services[1001]!!.plowLength)
        // The new service is the only one whose id is above 1002, the highest id among the
        // existing ones.
        assertEquals(30.0, site.services!!.single { it.id!! > 1002 }.plowLength)
        // The route change is also written to the local job row.
        assertEquals("South", runBlocking { db.jobDao().getJobById(101) }!!.route)
    }

    @Test
    fun addingASiteFromAClientCreatesItWithRouteAndStarterService() {
        val main = openNewSite("Carol Smith")
        // A new site's form starts with one service card, "Service 1", which is saved as a plow
        // service.
        assertTrue(findAll(main.window.decorView, "Service 1").isNotEmpty())
        field(main, "address").setText("44 Birch Rd")
        chooseRoute(main, "South")
        save(main)
        waitUntil("the client screen") { shown(main) is ClientDetailFragment }

        val site = serverSites().single { it.physicalAddress == "44 Birch Rd" }
        // Carol Smith is client 3, so the site was created under the client it was added from.
        assertEquals(3 to "South", site.clientId to site.route)
        assertEquals("plow", site.services!!.single().serviceType)
    }

    @Test
    fun aSiteNeedsAnAddressAndANewOneNeedsTheNetwork() {
        val main = openNewSite("Carol Smith")
        tap(main.window.decorView, "Save site")
        // An empty address is refused on the form with no wait, before anything is sent.
        assertEquals("This field is required", field(main, "address").error)

        field(main, "address").setText("44 Birch Rd")
        setOnline(false)
        save(main, "Creating a new site requires a network connection")
        assertTrue(shown(main) is JobEditFragment)
        // Offline creation is refused with a toast, and the server still holds its 6 sites.
        assertEquals(6, serverSites().size)
    }

    @Test
    fun anEditTheServerRefusesIsShownAndNeitherAppliedNorQueued() {
        val main = openEdit("100 Maple Ave")
        // Downtown is deleted on the server after the form loaded its routes, so the spinner still
        // offers it.
        runBlocking { api.deleteRoute(3) } // another office user removes Downtown meanwhile
        chooseRoute(main, "Downtown")
        save(main, "Error saving job: Unknown route: Downtown")
        assertTrue(shown(main) is JobEditFragment)
        // After the refusal nothing is queued, and the local job keeps its old route, North.
        assertEquals(0, runBlocking { db.pendingMutationDao().count() })
        assertEquals("North", runBlocking { db.jobDao().getJobById(101) }!!.route)
    }

    @Test
    fun anEditMadeOfflineIsAppliedLocallyQueuedAndSentBySync() {
        val main = openEdit("5 Oven St")
        setOnline(false)
        field(main, "notes").setText("Use the back door")
        // Site 103's archived service 1005 is restored, so it must be stored with enabled set to
        // 1.
        tap(main.window.decorView, "Restore Service")
        save(main)
        assertEquals("Use the back door", runBlocking { db.jobDao().getJobById(103) }!!.plowingNotes)
        assertEquals(1, runBlocking { db.serviceDao().getServiceById(1005) }!!.enabled)
        // The offline save changes the local rows and queues exactly one SAVE_JOB mutation, while
        // the server keeps the old notes until a sync.
        assertEquals(listOf("SAVE_JOB"), runBlocking { db.pendingMutationDao().getAll() }.map { it.kind })
        assertEquals("Deliveries at 5am", serverSite(103).plowingNotes)

        setOnline(true)
        shadowOf(main).clickMenuItem(R.id.action_sync)
        // The pending queue dropping to zero marks the sync as done.
        waitUntil("the edit sent") { runBlocking { db.pendingMutationDao().count() } == 0 }
        assertEquals("Use the back door", serverSite(103).plowingNotes)
        assertEquals(1, serverSite(103).services!!.single { it.id == 1005 }.enabled)
    }
}
