/*
 * Defines the Room row for the "clients" table, one row per client keyed by id, holding contact
 * details, billing and physical addresses, coordinates, service flags, prices, notes and route
 * ordering. Two properties are stored under column names that differ from their own: route and
 * physicalAddress. lastSynced is set to the clock time when an instance is built without one.
 */
package com.zentalix.blizzard.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id has no autoGenerate, so each row's key comes from the caller. Status and service flags
 * are nullable Ints, not Booleans.
 */
@Entity(tableName = "clients")
data class ClientEntity(
    @PrimaryKey val id: Int,
    val clientName: String,
    val companyName: String? = null,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    @ColumnInfo(name = "default_route_for_route_planning") val route: String?,
    val phone: String? = null,
    val homePhone: String?,
    val cellPhone: String?,
    val accountType: String?,
    // Billing address
    val billingAddress: String?,
    val billingCity: String?,
    val billingState: String?,
    val billingZip: String?,
    val nameOnInvoice: String?,
    val customerNotes: String?,
    val isActive: Int?,
    val inactiveReason: String?,
    // Physical Address
    @ColumnInfo(name = "streetAddress") val physicalAddress: String?,
    val physicalCity: String?,
    val physicalState: String?,
    val physicalZip: String?,
    // Geolocation
    val latitude: Double?,
    val longitude: Double?,
    // Operational Data
    val accessibility: String?,
    val urgencyLevel: String?,
    val plowEnabled: Int?,
    val deiceEnabled: Int?,
    val shovelEnabled: Int?,
    // Financial Data
    val invoicePlowPrice: Double?,
    val invoiceDeicePrice: Double?,
    val invoiceShovelPrice: Double?,
    val estimatedQuote: Double?,
    // Notes
    val specialRequirements: String?,
    val plowingNotes: String?,
    // Routing
    val routeSortOrder: Int?,

    val lastSynced: Long = System.currentTimeMillis()
)
