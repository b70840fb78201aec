/*
 * Wraps a server reply to a work order save, whose ID and number may sit at the top level or
 * inside a nested work order.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

data class WorkOrderResponse(
    val success: Boolean,
    val message: String? = null,
    val id: Long? = null,  // Server-generated ID (if server returns it directly)
    @SerializedName("work_order") val workOrder: WorkOrder? = null,
    @SerializedName("work_order_number") val workOrderNumber: String? = null
) {
    /**
     * The top-level id wins over the nested one; null when both are absent.
     */
    fun resolvedServerId(): Long? = id ?: workOrder?.id
    /**
     * Same order as resolvedServerId, top-level first.
     */
    fun resolvedNumber(): String? = workOrderNumber ?: workOrder?.workOrderNumber
}
