/*
 * Gson maps one supply removal record, tying it to a Supply by supplyId and a SupplyBucketSize by
 * bucketSizeId, alongside names for each.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * bucketCount is a Double, so fractional counts parse; date and time stay unparsed strings, and
 * time may be null.
 */
data class SupplyRemoval(
    val id: Int,
    @SerializedName("supply_id")
    val supplyId: Int,
    @SerializedName("removal_date")
    val removalDate: String,
    @SerializedName("removal_time")
    val removalTime: String?,
    @SerializedName("bucket_size_id")
    val bucketSizeId: Int,
    @SerializedName("bucket_count")
    val bucketCount: Double,
    @SerializedName("tons_removed")
    val tonsRemoved: Double,
    @SerializedName("user_id")
    val userId: Int,
    @SerializedName("user_name")
    val userName: String?,
    @SerializedName("user_full_name")
    val userFullName: String?,
    @SerializedName("supply_type")
    val supplyType: String?,
    @SerializedName("location_name")
    val locationName: String?,
    @SerializedName("bucket_size")
    val bucketSize: String?,
    val notes: String?
)
