/*
 * Holds the sync status shown to the user and turns it into one banner line: an active sync
 * overrides everything, otherwise connection quality picks the wording and the pending count or
 * last sync age fills it in.
 */
package com.zentalix.blizzard.util

data class SyncUiState(
    val quality: ConnectivityQuality = ConnectivityQuality.OFFLINE,
    val isSyncing: Boolean = false,
    val pendingCount: Int = 0,
    val lastSyncedAt: Long? = null,
    val usingCache: Boolean = false,
    val message: String = "Starting…"
) {
    fun bannerText(): String {
        if (isSyncing) return "Syncing…"
        val pending = if (pendingCount > 0) " · $pendingCount pending" else ""
        return when (quality) {
            ConnectivityQuality.OFFLINE ->
                "Offline. Showing saved data$pending"
            ConnectivityQuality.POOR ->
                "Poor connection. Changes stay local$pending"
            ConnectivityQuality.GOOD -> {
                val last = lastSyncedAt?.let { formatAge(it) }
                when {
                    pendingCount > 0 -> "Online · $pendingCount waiting to sync"
                    last != null -> "Synced $last"
                    else -> "Online"
                }
            }
        }
    }

    /**
     * Elapsed time is floored to whole minutes, then to hours or days; for example 150 minutes
     * gives "2h ago", 3000 minutes gives "2d ago", and a future timestamp gives "just now".
     */
    private fun formatAge(ts: Long): String {
        val mins = ((System.currentTimeMillis() - ts) / 60_000).toInt()
        return when {
            mins < 1 -> "just now"
            mins < 60 -> "${mins}m ago"
            mins < 1440 -> "${mins / 60}h ago"
            else -> "${mins / 1440}d ago"
        }
    }
}
