package com.zentalix.blizzard.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A site as stored locally. Column names follow JobDao's SQL: the site name is serviceName, the
 * service type jobType, the address streetAddress and the city city.
 */
@Entity(tableName = "jobs")
data class JobEntity(
    @PrimaryKey val id: Int,
    val clientId: Int,
    val clientName: String?,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val homePhone: String?,
    val cellPhone: String?,
    @ColumnInfo(name = "serviceName") val jobName: String?,
    val route: String?,
    @ColumnInfo(name = "streetAddress") val physicalAddress: String?,
    @ColumnInfo(name = "city") val physicalCity: String?,
    val physicalState: String?,
    val physicalZip: String?,
    val latitude: Double?,
    val longitude: Double?,
    val mapCode: String?,
    @ColumnInfo(name = "jobType") val serviceType: String?,
    val accessibility: String?,
    val urgencyLevel: String?,
    val specialRequirements: String?,
    val plowingNotes: String?,
    val jobStatus: String?,
    val isActive: Int?,
    val routeSortOrder: Int?,
    val plowEnabled: Int?,
    val deiceEnabled: Int?,
    val shovelEnabled: Int?,
    val invoicePlowPrice: Double?,
    val invoiceDeicePrice: Double?,
    val invoiceShovelPrice: Double?,
    val estimatedQuote: Double?,
    val updatedAt: Long = System.currentTimeMillis()
)
