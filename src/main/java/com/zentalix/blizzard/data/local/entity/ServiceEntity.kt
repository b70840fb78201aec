/*
 * Defines the Room table "services", where each row is a service tied to a job by jobId and holds
 * measurements, invoice prices and pricing fields.
 */
package com.zentalix.blizzard.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "services")
data class ServiceEntity(
    @PrimaryKey val id: Int,
    val jobId: Int,
    val serviceType: String,
    val enabled: Int?,
    val plowLength: Double?,
    val plowWidth: Double?,
    val invoicePlowPrice: Double?,
    val deiceLength: Double?,
    val deiceWidth: Double?,
    val deiceMaterial: String?,
    val invoiceDeicePrice: Double?,
    val sidewalkLength: Double?,
    val sidewalkSalt: Int?,
    val invoiceShovelPrice: Double?,
    val estimatedQuote: Double?,

    val serviceName: String? = null,
    val family: String? = null,
    val billingKind: String? = null,
    val unitLabel: String? = null,
    val pricingMode: String? = null,
    val unitPrice: Double? = null,
    val requirePhoto: Int? = 1,
    val quantityAllowed: Int? = null,

    val lastSynced: Long = System.currentTimeMillis()
)
