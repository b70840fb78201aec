/*
 * Carries one service record that Gson reads from snake_case JSON keys. It combines per-site
 * plowing, de-icing and sidewalk measurements with their invoice prices and optional catalog
 * pricing settings. Nearly every field is nullable, so callers must handle missing values. Two
 * derived checks read the string settings: isMobilization tests billingKind, and allowsQuantity
 * combines quantityAllowed, pricingMode and isMobilization to decide whether a quantity applies.
 */
package com.zentalix.blizzard.data.model

import com.google.gson.annotations.SerializedName

/**
 * A site's service, with its measurements, prices and the catalog fields
 * (`service_name`, `family`, billing and pricing settings).
 */
data class Service(
    val id: Int?,
    @SerializedName("job_id")            val jobId: Int?,
    @SerializedName("service_type")      val serviceType: String,
    val enabled: Int?,
    @SerializedName("plow_length")       val plowLength: Double?,
    @SerializedName("plow_width")        val plowWidth: Double?,
    @SerializedName("invoice_plow_price") val invoicePlowPrice: Double?,
    @SerializedName("deice_length")      val deiceLength: Double?,
    @SerializedName("deice_width")       val deiceWidth: Double?,
    @SerializedName("deice_material")    val deiceMaterial: String?,
    @SerializedName("invoice_deice_price") val invoiceDeicePrice: Double?,
    @SerializedName("sidewalk_length")   val sidewalkLength: Double?,
    @SerializedName("sidewalk_salt")     val sidewalkSalt: Int?,
    @SerializedName("invoice_shovel_price") val invoiceShovelPrice: Double?,
    @SerializedName("estimated_quote")   val estimatedQuote: Double?,

    @SerializedName("service_name")    val serviceName: String? = null,
    val family: String? = null,
    @SerializedName("billing_kind")    val billingKind: String? = null,
    @SerializedName("unit_label")      val unitLabel: String? = null,
    @SerializedName("pricing_mode")    val pricingMode: String? = null,
    @SerializedName("unit_price")      val unitPrice: Double? = null,
    @SerializedName("preview_amount")  val previewAmount: Double? = null,
    @SerializedName("require_photo")   val requirePhoto: Int? = 1,
    @SerializedName("quantity_allowed") val quantityAllowed: Boolean? = null,
) {
    // A null billingKind counts as "service", so only the exact string "mobilization" gives true.
    // For example, null gives false, and "Mobilization" also gives false because the comparison is
    // case-sensitive.
    val isMobilization: Boolean get() = (billingKind ?: "service") == "mobilization"

    /**
     * True when quantity is explicitly allowed, or when the service is neither
     * depth-band priced nor a mobilization charge.
     */
    fun allowsQuantity(): Boolean =
        quantityAllowed == true ||
                ((pricingMode ?: "fixed") != "depth_band" && !isMobilization)
}
