/*
 * Holds one job record as Gson reads it from JSON, mapping snake_case keys onto Kotlin properties.
 * Every property is nullable, so a key missing from the payload leaves that value null instead of
 * stopping the parse. Any code reading a Job must therefore handle null on each field, including
 * id, jobId and the coordinates.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * Properties with alternate names accept either spelling, such as "address" or "physical_address";
 * if both keys appear in one object, Gson keeps the value it reads last. The trailing parameters
 * default to null, so Kotlin code can build a Job without services, pricing or depth values.
 * Fields such as isActive and plowEnabled are Int, not Boolean, so callers compare numbers.
 */
data class Job(
    val id: Int?,
    @SerializedName("job_id") val jobId: Int?,
    @SerializedName("client_id") val clientId: Int?,
    @SerializedName("client_name") val clientName: String?,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    val email: String?,
    @SerializedName("home_phone") val homePhone: String?,
    @SerializedName("cell_phone") val cellPhone: String?,
    @SerializedName("job_name") val jobName: String?,
    val route: String?,
    @SerializedName(value = "address", alternate = ["physical_address"]) val physicalAddress: String?,
    @SerializedName(value = "city", alternate = ["physical_city"]) val physicalCity: String?,
    @SerializedName(value = "state", alternate = ["physical_state"]) val physicalState: String?,
    @SerializedName(value = "zip", alternate = ["physical_zip"]) val physicalZip: String?,
    val latitude: Double?,
    val longitude: Double?,
    @SerializedName("map_code") val mapCode: String?,
    @SerializedName("service_type") val serviceType: String?,
    val accessibility: String?,
    @SerializedName("urgency_level") val urgencyLevel: String?,
    @SerializedName("special_requirements") val specialRequirements: String?,
    @SerializedName(value = "notes", alternate = ["plowing_notes"]) val plowingNotes: String?,
    @SerializedName(value = "status", alternate = ["job_status"]) val jobStatus: String?,
    @SerializedName("is_active") val isActive: Int?,
    @SerializedName("route_sort_order") val routeSortOrder: Int?,
    val services: List<Service>? = null,
    @SerializedName("plow_enabled") val plowEnabled: Int? = null,
    @SerializedName("deice_enabled") val deiceEnabled: Int? = null,
    @SerializedName("shovel_enabled") val shovelEnabled: Int? = null,
    @SerializedName("invoice_plow_price") val invoicePlowPrice: Double? = null,
    @SerializedName("invoice_deice_price") val invoiceDeicePrice: Double? = null,
    @SerializedName("invoice_shovel_price") val invoiceShovelPrice: Double? = null,
    @SerializedName("estimated_quote") val estimatedQuote: Double? = null,
    @SerializedName("base_plow_rate") val basePlowRate: Double? = null,
    @SerializedName("base_shovel_rate") val baseShovelRate: Double? = null,
    @SerializedName("default_depth_min_in") val defaultDepthMinIn: Double? = null,
    @SerializedName("default_depth_max_in") val defaultDepthMaxIn: Double? = null,
)
