/*
 * One service catalog entry decoded by Gson: SerializedName maps snake_case JSON keys onto
 * camelCase fields, and every field but id is nullable, so absent keys leave null.
 */
package com.zentalix.blizzard.data.api

import com.google.gson.annotations.SerializedName

data class ServiceCatalogItem(
    val id: Int,
    @SerializedName("organization_id") val organizationId: Int? = null,
    val slug: String? = null,
    val name: String? = null,
    val family: String? = null,
    @SerializedName("billing_kind") val billingKind: String? = null,
    @SerializedName("pricing_mode") val pricingMode: String? = null,
    @SerializedName("unit_label") val unitLabel: String? = null,
    val pct: Double? = null,
    @SerializedName("sort_order") val sortOrder: Int? = null,
)
