/*
 * Job list reply that also carries routes and service catalog details; items() treats missing data
 * as empty, and groupedByRoute builds per-route buckets from it.
 */
package com.zentalix.blizzard.data.api

import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.model.Route
import com.google.gson.annotations.SerializedName

data class JobsResponse(
    val success: Boolean,
    val data: List<Job>? = null,
    val meta: ListMeta? = null,
    val routes: List<Route>? = null,
    @SerializedName("service_catalog_revision") val serviceCatalogRevision: Int? = null,
    @SerializedName("quantity_pricing") val quantityPricing: Boolean? = null
) {
    fun items(): List<Job> = data ?: emptyList()

    /**
     * Jobs with a null route go under "Unassigned", and the map keeps first-seen order: routes A,
     * null, A give {A: [job1, job3], Unassigned: [job2]}.
     */
    fun groupedByRoute(): Map<String, List<Job>> {
        val result = mutableMapOf<String, MutableList<Job>>()
        for (job in items()) {
            val key = job.route ?: "Unassigned"
            result.getOrPut(key) { mutableListOf() }.add(job)
        }
        return result
    }
}
