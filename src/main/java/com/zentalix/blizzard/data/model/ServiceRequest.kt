package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * A customer's request for service at a site. status is "pending", "processing" or "completed";
 * the name and address fields may be absent.
 */
data class ServiceRequest(
    val id: Int,
    val status: String,
    @SerializedName("client_name") val clientName: String?,
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    @SerializedName("job_name") val jobName: String?,
    @SerializedName("physical_address") val physicalAddress: String?,
    @SerializedName("physical_city") val physicalCity: String?,
    @SerializedName("physical_state") val physicalState: String?,
    @SerializedName("physical_zip") val physicalZip: String?,
    @SerializedName("service_count") val serviceCount: Int = 0,
    @SerializedName("total_amount") val totalAmount: Double? = null
)
