package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * Supply type, location name and inventory each accept either of two JSON keys; if a response
 * holds both, Gson keeps whichever it reads last. Inventory is counted in tons, and unit defaults
 * to "ton". Every field has a default, so Gson builds the class through its no-argument
 * constructor and keeps these defaults for missing keys.
 */
data class Supply(
    val id: Int = 0,
    @SerializedName(value = "material", alternate = ["supply_type"])
    val supplyType: String = "",
    @SerializedName(value = "name", alternate = ["location_name"])
    val locationName: String = "",
    @SerializedName("location_address")
    val locationAddress: String? = null,
    @SerializedName("location_city")
    val locationCity: String? = null,
    @SerializedName("location_state")
    val locationState: String? = null,
    @SerializedName("location_zip")
    val locationZip: String? = null,
    @SerializedName(value = "quantity_on_hand", alternate = ["current_inventory_tons"])
    val currentInventoryTons: Double = 0.0,
    val unit: String = "ton",
    val notes: String? = null,
    @SerializedName("created_by")
    val createdBy: Int? = null,
    @SerializedName("created_by_name")
    val createdByName: String? = null,
    @SerializedName("total_purchased_tons")
    val totalPurchasedTons: Double? = null,
    @SerializedName("total_removed_tons")
    val totalRemovedTons: Double? = null
)
