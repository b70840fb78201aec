/*
 * Gson-mapped bucket size, pairing a size label with its tons per bucket and display order.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

data class SupplyBucketSize(
    val id: Int,
    @SerializedName("bucket_size")
    val bucketSize: String,
    @SerializedName("tons_per_bucket")
    val tonsPerBucket: Double,
    @SerializedName("display_order")
    val displayOrder: Int
)
