package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

// Work Order Models
data class WorkOrder(
    // Identifiers
    val id: Long? = null,
    @SerializedName(value = "work_order_number", alternate = ["number"]) val workOrderNumber: String? = null,
    @SerializedName(value = "job_id", alternate = ["site_id"]) val jobId: Int = 0, // accept site_id as alternate
    // Timing
    @SerializedName("started_at") val startedAt: Long = 0L,
    @SerializedName("completed_at") val completedAt: Long? = null,
    // Notes & collections
    val notes: String? = null,
    val status: String? = null,
    val services: List<WorkOrderService>? = null,
    val images: List<String>? = null,
    // Snow depth fields
    @SerializedName("depth_min_in") val depthMinIn: Double? = null,
    @SerializedName("depth_max_in") val depthMaxIn: Double? = null,
    @SerializedName("depth_band") val depthBand: String? = null
)
