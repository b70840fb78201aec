/*
 * Tests the Service Requests screen, where status chips filter the list and the Acknowledge and
 * Mark Complete buttons on each card move a request on. `openRequests` opens the screen from the
 * toolbar menu and waits for a condition each test supplies. `listed` and `card` find the cards by
 * the "client - " start of their titles. The offline tests check which lists are served from the
 * cache, and that a status change is refused offline.
 */
package com.zentalix.blizzard.ui.servicerequests

import android.view.View
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.model.ServiceRequest
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.util.JsonDiskCache
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Service requests with their status chips, Acknowledge and Mark Complete. */
@Config(qualifiers = "w411dp-h2000dp")
class ServiceRequestsTest : AppTest() {
    private val clients = listOf("City Library", "Maple Grove HOA", "Bob's Bakery")

    /**
     * Matches the "client - " start of each card title and keeps the order of `clients`.
     */
    private fun listed(root: View) = clients.filter { findAll(root, "$it - ").isNotEmpty() }

    /** The card whose title starts with [client]. */
    private fun card(root: View, client: String): View {
        var view = find(root, "$client - ")
        // Climbs from the title to the card around it; it fails if it reaches a parent that is not
        // a View before finding a card.
        while (view !is MaterialCardView) view = view.parent as View
        return view
    }

    /**
     * `until` lets each test choose what "loaded" means, such as a cached row that is not among
     * `clients`.
     */
    private fun openRequests(main: MainActivity, until: (View) -> Boolean): View {
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_service_requests))
        val root = main.window.decorView
        waitUntil("the service requests") { (shown(main) as? ServiceRequestsFragment)?.isResumed == true && until(root) }
        return root
    }

    @Test
    fun acknowledgeAndMarkCompleteMoveRequestsOnAndTheListKeepsItsStatusChip() {
        val main = signIn("office", "office123")
        val root = openRequests(main) { listed(it).isNotEmpty() }
        assertEquals(listOf("City Library", "Maple Grove HOA"), listed(root)) // Pending is the first chip
        find(root, "Maple Grove HOA - Maple Grove - Main lot")
        // The card sums its services, here two of them, into one total.
        find(root, "2 service(s) - Total: $180.00")

        tap(card(root, "City Library"), "Acknowledge")
        waitUntil("the pending requests again") { listed(root) == listOf("Maple Grove HOA") }
        assertEquals("Status updated successfully", ShadowToast.getTextOfLatestToast())

        tap(root, "Completed")
        waitUntil("no completed request yet") { findAll(root, "No service requests found").isNotEmpty() }
        tap(root, "Processing")
        waitUntil("the requests in process") { listed(root) == listOf("City Library", "Bob's Bakery") }
        // A request in process offers Mark Complete but not Acknowledge.
        assertTrue(findAll(card(root, "Bob's Bakery"), "Acknowledge").isEmpty())
        tap(card(root, "Bob's Bakery"), "Mark Complete")
        find(dialog(), "Are you sure you want to mark this service request as completed?")
        tap(dialog(), "Yes")
        waitUntil("the requests in process again") { listed(root) == listOf("City Library") }

        tap(root, "Completed")
        waitUntil("the completed request") { listed(root) == listOf("Bob's Bakery") }
        find(root, "Status: COMPLETED")
        assertTrue(findAll(root, "Mark Complete").isEmpty())
    }

    @Test
    fun offlineEachStatusChipShowsTheListFetchedForIt() {
        val main = signIn("office", "office123")
        val root = openRequests(main) { listed(it) == listOf("City Library", "Maple Grove HOA") }
        tap(root, "Processing")
        // Opening Processing online is what stores its list for later offline use.
        waitUntil("the requests in process") { listed(root) == listOf("Bob's Bakery") }
        setOnline(false)
        tap(root, "Pending")
        // Offline, Pending still shows the list fetched for it earlier, not the Processing list
        // shown last.
        waitUntil("the pending requests") { listed(root) == listOf("City Library", "Maple Grove HOA") }
    }

    @Test
    fun offlineTheCachedListNamesAClientByItsPartsAndAChangeIsRefused() {
        val main = signIn("office", "office123")
        // Stores a pending list under the key that the offline screen reads, with one request
        // whose client name, last name and city are null.
        JsonDiskCache(app).write("service_requests.json/pending/null/null/null", listOf(ServiceRequest(id = 7, status = "pending", clientName = null,
            firstName = "John", lastName = null, jobName = null, physicalAddress = "9 Elm St", physicalCity = null,
            physicalState = null, physicalZip = null)))
        setOnline(false)
        val root = openRequests(main) { findAll(it, "John - 9 Elm St").isNotEmpty() }
        // Null name and address parts are left out instead of being shown as "null".
        assertTrue(findAll(root, "null").isEmpty())

        tap(card(root, "John"), "Acknowledge")
        waitUntil("the refusal") { ShadowToast.showedToast("Failed to update status: No internet connection") }
        // The refused change sends no request for request 7.
        assertEquals(0, server.requestCount("service-requests/7"))
    }
}
