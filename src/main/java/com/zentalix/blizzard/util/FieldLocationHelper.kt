package com.zentalix.blizzard.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Where the device was last seen, for stamping a work order with its capture location. */
@Singleton
class FieldLocationHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * The newest last-known fix of any enabled provider as (latitude, longitude). Null without a
     * location permission or a fix; it never waits for a new one.
     */
    fun peek(): Pair<Double, Double>? {
        val granted = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        return try {
            manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
                ?.let { it.latitude to it.longitude }
        } catch (e: SecurityException) {
            null
        }
    }
}
