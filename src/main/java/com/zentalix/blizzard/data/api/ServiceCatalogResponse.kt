/*
 * Envelope for a service catalog fetch, holding a success flag, a revision number, nullable items
 * and a string-keyed mobilization mode map.
 */
package com.zentalix.blizzard.data.api

import com.google.gson.annotations.SerializedName

data class ServiceCatalogResponse(
    val success: Boolean,
    @SerializedName("service_catalog_revision") val serviceCatalogRevision: Int? = null,
    val items: List<ServiceCatalogItem>? = null,
    @SerializedName("mobilization_mode_by_org") val mobilizationModeByOrg: Map<String, String>? = null,
)
