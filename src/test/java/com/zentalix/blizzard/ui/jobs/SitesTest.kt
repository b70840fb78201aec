/*
 * Tests the sites tab and a site's detail screen: search and route filter, the detail's links to
 * directions, work logging, editing and the client, deleting a client photo, what a crew user
 * cannot do, offline listing and search, the summed price, and the pending-sync hint. Most tests
 * start from sites(), which signs in as admin and waits for a known address. reopenSites moves to
 * the map tab and back, so the list is built again after data changed on the server or the device.
 * Text checks go through shows, which looks for a matching view under the window's decor view.
 * Changes on the server are made by calling the API service or repositories inside runBlocking.
 */
package com.zentalix.blizzard.ui.jobs

import android.content.Intent
import android.os.Looper
import android.view.View
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.repository.ClientsRepository
import com.zentalix.blizzard.data.repository.JobsRepository
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.ui.clients.ClientDetailFragment
import com.zentalix.blizzard.ui.workorder.WorkOrderDetailFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A tall screen, so every site row is laid out at once.
 */
@Config(qualifiers = "h2000dp")
class SitesTest : AppTest() {
    private fun root(main: MainActivity) = main.window.decorView
    private fun shows(main: MainActivity, text: String) = findAll(root(main), text).isNotEmpty()

    private fun sites(): MainActivity {
        val main = signIn("admin", "admin123")
        // "5 Oven St" showing marks the list as loaded.
        waitUntil("the sites") { shows(main, "5 Oven St") }
        return main
    }

    /** Leaves the Sites tab and comes back, so the list is built anew. */
    private fun reopenSites(main: MainActivity) {
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!
        tabs.selectedItemId = R.id.nav_map
        // Waiting for the sites fragment to go first means the return to the tab builds a new
        // list.
        waitUntil { shown(main) !is JobsFragment }
        tabs.selectedItemId = R.id.nav_jobs
        waitUntil("the sites") { (shown(main) as? JobsFragment)?.isResumed == true && shows(main, "5 Oven St") }
    }

    private fun editButtons(main: MainActivity) = described(root(main), "Edit site")

    /**
     * Uploads through the repository as client 1's "entrance" photo captioned "Front view". The
     * three bytes only need to make a file, and getOrThrow turns a failed upload into a test
     * failure.
     */
    private fun uploadClientPhoto() = runBlocking {
        val photo = File(app.cacheDir, "front.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        singleton<ClientsRepository>().uploadImage(1, photo.path, "entrance", "Front view").getOrThrow()
    }

    @Test
    fun sitesListSearchFilterAndOpen() {
        val main = sites()
        assertTrue(shows(main, "100 Maple Ave") && shows(main, "1 Civic Plaza") && shows(main, "3 Civic Plaza"))

        shadowOf(main).clickMenuItem(R.id.action_search)
        (shown(main) as JobsFragment).getSearchView().setQuery("Oven", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitUntil("the search") { !shows(main, "100 Maple Ave") }
        assertTrue(shows(main, "5 Oven St"))
        shadowOf(main).clickMenuItem(R.id.action_search)
        waitUntil("all sites again") { shows(main, "100 Maple Ave") }

        shadowOf(main).clickMenuItem(R.id.action_filter)
        // The route is picked here by tapping its text in the dialog.
        tap(dialog(), "South")
        tap(dialog(), "Apply")
        waitUntil("the South sites") { !shows(main, "100 Maple Ave") }
        assertTrue(shows(main, "5 Oven St") && shows(main, "42 Birch Rd") && !shows(main, "1 Civic Plaza"))

        tap(root(main), "42 Birch Rd")
        waitUntil("the site") { (shown(main) as? JobDetailFragment)?.isResumed == true && shows(main, "Carol Smith") }
    }

    @Test
    fun siteDetailShowsSiteAndClientAndOpensItsLinks() {
        val main = sites()
        tap(root(main), "100 Maple Ave")
        waitUntil("the site") { shows(main, "Maple Grove") && shows(main, "Log work") }
        assertTrue(shows(main, "Status: Waiting") && shows(main, "Route: North") && shows(main, "Clear before 6am"))

        tap(root(main), "Directions")
        val nav = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, nav.action)
        // Directions starts a view intent with a google.navigation URI holding the site's latitude
        // and longitude.
        assertEquals("google.navigation:q=44.9812,-93.2711", nav.data.toString())

        tap(root(main), "Log work")
        waitUntil("Log work") { shown(main) is WorkOrderDetailFragment }
        // Popping the back stack returns to the site detail without the back button.
        main.supportFragmentManager.popBackStack()
        waitUntil("the site again") { shown(main) is JobDetailFragment && shows(main, "Log work") }
        editButtons(main).single().performClick()
        waitUntil("Edit site") { shown(main) is JobEditFragment }
        main.supportFragmentManager.popBackStack()
        waitUntil("the site again") { shown(main) is JobDetailFragment && shows(main, "Log work") }
        tap(root(main), "Maple Grove")
        waitUntil("the client") { shown(main) is ClientDetailFragment }
    }

    @Test
    fun clientPhotoIsDeletedFromTheSite() {
        val main = sites()
        uploadClientPhoto()
        // Checks on the server that the photo exists before the detail screen is opened.
        assertEquals("entrance", runBlocking { singleton<BlizzardApiService>().getClientImages(1).body()!!.items()!!.single().imageType })
        tap(root(main), "100 Maple Ave")
        waitUntil("the photo") { shows(main, "Front view") }
        tap(root(main), "Delete")
        waitUntil("the photo gone") { !shows(main, "Front view") }
        // Deleting from the site screen removes the photo on the server too, leaving client 1 with
        // no images.
        assertTrue(runBlocking { singleton<BlizzardApiService>().getClientImages(1).body()!!.items()!!.isEmpty() })
    }

    @Test
    fun userWhoCannotEditGetsNoPhotoDeleteAndNoEditButton() {
        val main = signIn("crew", "crew123")
        // The photo is uploaded before the list appears, and the crew user's detail still shows
        // it.
        uploadClientPhoto()
        waitUntil("the sites") { shows(main, "100 Maple Ave") }
        tap(root(main), "100 Maple Ave")
        waitUntil("the photo") { shows(main, "Front view") }
        assertTrue(findAll(root(main), "Delete").isEmpty())
        // A crew user gets neither a "Delete" text nor any view described as "Edit site".
        assertTrue(editButtons(main).isEmpty())
    }

    @Test
    fun offlineTheSitesComeFromTheDevice() {
        val main = sites()
        // Counted before going offline, so an unchanged count proves the rebuilt list made no jobs
        // request.
        val fetched = server.requestCount("field/jobs")
        setOnline(false)
        reopenSites(main)
        assertTrue(shows(main, "100 Maple Ave"))
        assertEquals(fetched, server.requestCount("field/jobs"))
    }

    @Test
    fun offlineSearchLeavesOutAnArchivedSite() {
        val main = sites()
        // Setting is_active to "0" archives site 101 on the server.
        runBlocking { singleton<BlizzardApiService>().updateJob(101, mapOf("is_active" to "0")) }
        reopenSites(main) // the archived flag reaches the device
        settle()
        setOnline(false)
        shadowOf(main).clickMenuItem(R.id.action_search)
        (shown(main) as JobsFragment).getSearchView().setQuery("Maple", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // "120 Maple Ave" still matching "Maple" shows the search ran on local data, while the
        // archived 100 Maple Ave stays out.
        waitUntil("the search") { !shows(main, "5 Oven St") && shows(main, "120 Maple Ave") }
        assertFalse(shows(main, "100 Maple Ave"))
    }

    @Test
    fun aSiteWithoutAQuoteShowsTheSumOfItsServicesPrices() {
        val main = sites()
        // Gives site 106 a deice service priced 30. The expected $140.00 is that 30 plus 110 from
        // the site's other service prices.
        runBlocking { singleton<BlizzardApiService>().updateJob(106, mapOf("services" to """[{"service_type":"deice","invoice_deice_price":30}]""")) }
        reopenSites(main)
        waitUntil("both services' prices") { shows(main, "\$140.00") }
    }

    @Test
    fun pendingSyncHintShowsOnTheSiteWithQueuedWorkUntilItSyncs() {
        val main = sites()
        setOnline(false)
        // Saved while offline, so the edit of site 103 is queued rather than sent.
        runBlocking { singleton<JobsRepository>().saveJob(103, mapOf("notes" to "Side door")).getOrThrow() }
        reopenSites(main)
        waitUntil("the hint") { shows(main, "Pending sync") }
        // The hint's parent is its row, so finding "5 Oven St" in the same row ties the one hint
        // to site 103.
        val row = find(root(main), "Pending sync").parent as View
        assertEquals(1, findAll(root(main), "Pending sync").size)
        assertTrue(findAll(row, "5 Oven St").isNotEmpty())

        setOnline(true)
        shadowOf(main).clickMenuItem(R.id.action_sync)
        // Once the sync sends the queued edit, the hint leaves the rebuilt list.
        waitUntil("the sync") { !shows(main, "Pending sync") }
    }
}
