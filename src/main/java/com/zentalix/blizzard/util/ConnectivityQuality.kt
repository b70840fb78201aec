/*
 * Three connection levels, each with a display label; only GOOD allows sync, and every level is
 * usable locally.
 */
package com.zentalix.blizzard.util

enum class ConnectivityQuality {
    OFFLINE,
    POOR,
    GOOD;

    val isUsableLocally: Boolean get() = true
    val allowsSync: Boolean get() = this == GOOD

    fun label(): String = when (this) {
        OFFLINE  -> "Offline"
        POOR     -> "Poor connection"
        GOOD     -> "Online"
    }
}
