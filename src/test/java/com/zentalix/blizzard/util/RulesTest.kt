/*
 * Pins down small pure rules in the app's util and model code, with Gson building models from JSON
 * the way the API would send it. The cases cover site status spellings and filters, quantity rules
 * for services, sync banner wording, client display names, ids and routes read from responses,
 * defaults for missing keys, and message date display.
 */
package com.zentalix.blizzard.util

import com.google.gson.Gson
import com.zentalix.blizzard.data.api.JobsResponse
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.CrewLocation
import com.zentalix.blizzard.data.model.Service
import com.zentalix.blizzard.data.model.Supply
import com.zentalix.blizzard.data.model.WorkOrderResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private val gson = Gson()

    @Test
    fun siteStatusFoldsLegacySpellingsAndFiltersOnCanonicalValues() {
        // Older or colour spellings fold to the canonical values: "In Progress" becomes
        // IN_PROCESS, "red" becomes DONE, and both null and unknown text become WAITING.
        assertEquals(SiteStatus.IN_PROCESS, SiteStatus.normalize("In Progress"))
        assertEquals(SiteStatus.DONE, SiteStatus.normalize("red"))
        assertEquals(SiteStatus.WAITING, SiteStatus.normalize(null))
        assertEquals(SiteStatus.WAITING, SiteStatus.normalize("unknown"))
        // The filter normalizes both sides, so "completed" matches a filter of "red". An empty
        // filter matches any status, while "skip" falls outside ACTIVE_DEFAULT.
        assertTrue(SiteStatus.matchesFilter("completed", setOf("red")))
        assertFalse(SiteStatus.matchesFilter("skip", SiteStatus.ACTIVE_DEFAULT))
        assertTrue(SiteStatus.matchesFilter("skip", emptySet()))
    }

    @Test
    fun quantityIsAllowedOnlyForFixedPriceServices() {
        fun service(json: String) = gson.fromJson("""{"service_type":"plow",$json}""", Service::class.java)
        // Fixed pricing allows a quantity and depth_band pricing does not. The mobilization
        // billing kind refuses one unless quantity_allowed is set to true.
        assertTrue(service(""""pricing_mode":"fixed"""").allowsQuantity())
        assertFalse(service(""""pricing_mode":"depth_band"""").allowsQuantity())
        assertFalse(service(""""billing_kind":"mobilization"""").allowsQuantity())
        assertTrue(service(""""billing_kind":"mobilization","quantity_allowed":true""").allowsQuantity())
    }

    @Test
    fun syncBannerPutsSyncingBeforeOfflineAndPendingBeforeLastSync() {
        // Syncing outranks the pending count, and a state with no connectivity given reads as
        // offline.
        assertEquals("Syncing…", SyncUiState(isSyncing = true, pendingCount = 2).bannerText())
        assertEquals("Offline. Showing saved data · 2 pending", SyncUiState(pendingCount = 2).bannerText())
        // When online, pending items outrank the last sync time, and "Synced just now" shows only
        // when nothing is pending.
        assertEquals(
            "Online · 2 waiting to sync",
            SyncUiState(ConnectivityQuality.GOOD, pendingCount = 2, lastSyncedAt = System.currentTimeMillis()).bannerText()
        )
        assertEquals("Synced just now", SyncUiState(ConnectivityQuality.GOOD, lastSyncedAt = System.currentTimeMillis()).bannerText())
    }

    @Test
    fun clientNamePrefersCompanyThenPersonThenClientName() {
        fun client(json: String) = gson.fromJson("""{"id":1,"client_name":" Acme ",$json}""", Client::class.java)
        // The company name wins, and a blank company falls back to the first name. With neither
        // present, the trimmed client_name is used, so " Acme " becomes "Acme".
        assertEquals("Acme Inc", ClientLabels.displayName(client(""""company_name":"Acme Inc","first_name":"Jo"""")))
        assertEquals("Jo", ClientLabels.displayName(client(""""company_name":" ","first_name":"Jo"""")))
        assertEquals("Acme", ClientLabels.displayName(client(""""email":"a@b.c"""")))
    }

    @Test
    fun responsesResolveIdsAndRoutesFromEitherPlace() {
        // The server id is read from the nested work_order object and is null when that object is
        // absent.
        assertEquals(9L, gson.fromJson("""{"success":true,"work_order":{"id":9}}""", WorkOrderResponse::class.java).resolvedServerId())
        assertNull(gson.fromJson("""{"success":true}""", WorkOrderResponse::class.java).resolvedServerId())
        val jobs = gson.fromJson("""{"success":true,"data":[{"id":1,"route":"North"},{"id":2}]}""", JobsResponse::class.java)
        // A job with no route is grouped under "Unassigned".
        assertEquals(mapOf("North" to listOf(1), "Unassigned" to listOf(2)), jobs.groupedByRoute().mapValues { (_, v) -> v.map { it.id } })
    }

    @Test
    fun suppliesAndCrewPositionsKeepTheirDefaultsForMissingKeys() {
        val supply = gson.fromJson("""{"id":3}""", Supply::class.java)
        // A supply with only an id keeps "ton" as its unit and empty type and location.
        assertEquals(listOf("ton", "", ""), listOf(supply.unit, supply.supplyType, supply.locationName))
        val crew = gson.fromJson("""{"user_id":1,"latitude":44.9,"longitude":-93.2}""", CrewLocation::class.java)
        // A crew position with no name or time gets "?" initials and an empty age label.
        assertEquals("?" to "", crew.initials to crew.ageLabel)
    }

    @Test
    fun messageDatesShowTheServerTimeShortAndKeepUnknownText() {
        // A server timestamp is shown as short month, day and 12-hour time. Blank text gives null,
        // and text that is not a timestamp comes back unchanged.
        assertEquals("Jan 15, 2:30 PM", MessageDates.display("2024-01-15 14:30:00"))
        assertNull(MessageDates.display(" "))
        assertEquals("yesterday", MessageDates.display("yesterday"))
    }
}
