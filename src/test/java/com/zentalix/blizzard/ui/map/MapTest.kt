/*
 * Checks the map tab: site and crew markers, the route filter, search, a cluster marker that zooms
 * in, the marker dialog's links to the client and the site, and offline use. The map is reached
 * through the MapFragment's single child SupportMapFragment, and titles reduces its markers to a
 * set of titles, so checks compare what is drawn and not in what order. Every expected set online
 * includes the crew, so crew markers stay through filtering and search. Offline, no crew markers
 * appear and no jobs or crew-location requests are made.
 */
package com.zentalix.blizzard.ui.map

import android.os.Looper
import android.widget.CheckBox
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.ui.clients.ClientDetailFragment
import com.zentalix.blizzard.ui.jobs.JobDetailFragment
import com.zentalix.blizzard.ui.jobs.JobsFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The map's sites and crew, route filter, search and marker dialog (Google Maps is the stand-in in stubs/). */
class MapTest : AppTest() {
    /**
     * The two crew members whose markers appear while online.
     */
    private val crew = listOf("Casey Crew", "Pat Plow")

    private fun openMap(main: MainActivity) {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = R.id.nav_map
        // The map counts as open once MapFragment has added its child map fragment.
        waitUntil("the map") { (shown(main) as? MapFragment)?.childFragmentManager?.fragments?.isNotEmpty() == true }
    }

    /** The map of the screen shown now (a new one each time the map screen's view is made). */
    private fun map(main: MainActivity): GoogleMap =
        ((shown(main) as MapFragment).childFragmentManager.fragments.single() as SupportMapFragment).map

    private fun titles(main: MainActivity) = map(main).markers.map { it.title }.toSet()

    private fun tapMarker(main: MainActivity, title: String) {
        // The assert needs performMarkerClick to return true. Idling the main looper then lets the
        // work the click posted, such as the dialog or a camera move, run.
        assertTrue(map(main).performMarkerClick(map(main).markers.single { it.title == title }))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theMapShowsSitesAndCrewFiltersByRouteSearchesAndItsMarkersOpenTheClientAndTheSite() {
        val main = signIn("admin", "admin123")
        openMap(main)
        // The library's two sites share one pin titled "2 sites. Tap to explore".
        waitUntil("sites and crew") { titles(main).containsAll(crew + listOf("5 Oven St, Springfield, MN 55002", "2 sites. Tap to explore")) }
        assertEquals("Last seen 5 min ago", map(main).markers.single { it.title == "Casey Crew" }.snippet)
        // A site's snippet joins its route and status with a middle dot.
        assertEquals("South · In process", map(main).markers.single { it.title == "5 Oven St, Springfield, MN 55002" }.snippet)

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_filter))
        (find(dialog(), "South") as CheckBox).performClick()
        tap(dialog(), "Apply")
        waitUntil("the South sites") { titles(main) == (crew + listOf("5 Oven St, Springfield, MN 55002", "42 Birch Rd, Springfield, MN 55003")).toSet() }

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_search))
        (shown(main) as MapFragment).getSearchView()!!.setQuery("Birch", true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the search's debounce
        waitUntil("the search result") { titles(main) == (crew + "42 Birch Rd, Springfield, MN 55003").toSet() }

        tapMarker(main, "42 Birch Rd, Springfield, MN 55003")
        // The marker's dialog shows the site's client by name and email.
        find(dialog(), "Carol Smith")
        find(dialog(), "carol@example.test")
        tap(dialog(), "Client")
        waitUntil("the client") { shown(main) is ClientDetailFragment && shown(main)!!.isResumed }
        // Carol Smith is client 3.
        assertEquals(3, shown(main)!!.requireArguments().getInt("client_id"))

        val crewAsked = server.requestCount("field/crew-locations") // asked for after each load's sites are drawn
        main.onBackPressedDispatcher.onBackPressed() // a new map, fitted again, with the filter and search kept
        // A marker click listener being set marks the new map as ready.
        waitUntil("the new map") { shown(main) is MapFragment && map(main).onMarkerClickListener != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitUntil("the map again") {
            server.requestCount("field/crew-locations") > crewAsked && titles(main) == (crew + "42 Birch Rd, Springfield, MN 55003").toSet() }
        // A zoom above 10 shows the camera was fitted again to the remaining site.
        assertTrue(map(main).cameraPosition.zoom > 10)
        tapMarker(main, "42 Birch Rd, Springfield, MN 55003")
        // "Site" can match other views in the dialog, so only the MaterialButton is clicked.
        findAll(dialog(), "Site").single { it is MaterialButton }.performClick()
        waitUntil("the site") { shown(main) is JobDetailFragment && shown(main)!!.isResumed }
        // 42 Birch Rd is job 104.
        assertEquals(104, shown(main)!!.requireArguments().getInt("job_id"))
    }

    @Test
    fun aClusterPinZoomsInAndTheCameraIdleSplitsIt() {
        val main = signIn("admin", "admin123")
        openMap(main)
        waitUntil("the library's two sites as one pin") { "2 sites. Tap to explore" in titles(main) }
        val zoom = map(main).cameraPosition.zoom
        tapMarker(main, "2 sites. Tap to explore")
        // Tapping a cluster pin moves the camera in rather than opening a dialog.
        assertTrue(map(main).cameraPosition.zoom > zoom)
        // The camera coming to rest redraws the markers at the new zoom, so the two Civic Plaza
        // sites get their own markers.
        map(main).performCameraIdle()
        assertTrue(titles(main).containsAll(listOf("1 Civic Plaza, Springfield, MN 55004", "3 Civic Plaza, Springfield, MN 55004")))
        // A site with no route shows "Unassigned" in place of a route name.
        assertEquals("Unassigned · Waiting", map(main).markers.single { it.title!!.startsWith("3 Civic") }.snippet)
    }

    @Test
    fun offlineTheMapShowsTheSitesFromTheLocalDatabaseAndNoCrew() {
        val main = signIn("crew", "crew123")
        // The sites are first shown on the jobs list, so they are stored on the device before it
        // goes offline.
        waitUntil("the sites stored") { shown(main) is JobsFragment && findAll(main.window.decorView, "100 Maple Ave").isNotEmpty() }
        setOnline(false)
        val asked = server.requestCount("field/jobs") + server.requestCount("field/crew-locations")
        openMap(main)
        waitUntil("the stored sites") { "100 Maple Ave, Springfield, MN 55001" in titles(main) }
        assertTrue(titles(main).none { it in crew })
        // The sum of both counts stays the same, so opening the map offline sent neither request.
        assertEquals(asked, server.requestCount("field/jobs") + server.requestCount("field/crew-locations"))
    }
}
