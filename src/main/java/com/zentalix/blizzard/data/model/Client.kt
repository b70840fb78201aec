/*
 * Holds one client record as parsed from JSON by Gson, with contact, billing, site, service and
 * pricing fields. The @SerializedName annotations map the snake_case JSON keys onto camelCase
 * properties, and the alternate names let one property accept either of two keys. Every property
 * is immutable, so an updated client is a new instance. The deprecated members are still read from
 * the JSON, but code that uses them gets compiler warnings.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id and clientName are declared without a nullable type. Every other field is nullable, so a
 * key the server leaves out reads as absent rather than as an error. The flags isActive,
 * plowEnabled, deiceEnabled and shovelEnabled are Int? rather than Boolean, so they must arrive as
 * JSON numbers. Where a property lists an alternate, either key fills it. For example, a payload
 * with "job_status": "done" and no "status" key still sets jobStatus to "done".
 */
data class Client(
    val id: Int,
    @SerializedName("job_id") val jobId: Int?,
    @SerializedName("client_name") val clientName: String,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    val email: String?,
    val route: String?,
    @SerializedName("home_phone") val homePhone: String?,
    @SerializedName("cell_phone") val cellPhone: String?,
    @SerializedName("account_type") val accountType: String?,
    @SerializedName("billing_address") val billingAddress: String?,
    @SerializedName("billing_city") val billingCity: String?,
    @SerializedName("billing_state") val billingState: String?,
    @SerializedName("billing_zip") val billingZip: String?,
    @SerializedName("name_on_invoice") val nameOnInvoice: String?,
    @SerializedName(value = "notes", alternate = ["customer_notes"])
    val customerNotes: String?,
    @SerializedName("is_active") val isActive: Int?,
    @SerializedName("inactive_reason") val inactiveReason: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("company_name") val companyName: String? = null,
    /** @deprecated Use JobsRepository for sites */
    @Deprecated("Use JobsRepository for sites")
    val jobs: List<Job>? = null,
    /** @deprecated Not on client records */
    @Deprecated("Not on client records")
    val services: List<Service>? = null,
    /** @deprecated Use Job.address */
    @Deprecated("Use Job.address")
    @SerializedName(value = "address", alternate = ["physical_address"])
    val physicalAddress: String? = null,
    @Deprecated("Use Job.city")
    @SerializedName(value = "city", alternate = ["physical_city"])
    val physicalCity: String? = null,
    @Deprecated("Use Job.state")
    @SerializedName(value = "state", alternate = ["physical_state"])
    val physicalState: String? = null,
    @Deprecated("Use Job.zip")
    @SerializedName(value = "zip", alternate = ["physical_zip"])
    val physicalZip: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accessibility: String? = null,
    @SerializedName("urgency_level") val urgencyLevel: String? = null,
    @SerializedName("plow_enabled") val plowEnabled: Int? = null,
    @SerializedName("deice_enabled") val deiceEnabled: Int? = null,
    @SerializedName("shovel_enabled") val shovelEnabled: Int? = null,
    @SerializedName("invoice_plow_price") val invoicePlowPrice: Double? = null,
    @SerializedName("invoice_deice_price") val invoiceDeicePrice: Double? = null,
    @SerializedName("invoice_shovel_price") val invoiceShovelPrice: Double? = null,
    @SerializedName("estimated_quote") val estimatedQuote: Double? = null,
    @SerializedName("special_requirements") val specialRequirements: String? = null,
    /** @deprecated Site notes live on Job */
    @Deprecated("Site notes live on Job")
    @SerializedName("plowing_notes") val plowingNotes: String? = null,
    @SerializedName("route_sort_order") val routeSortOrder: Int? = null,
    @SerializedName(value = "status", alternate = ["job_status"]) val jobStatus: String? = null
)
