/*
 * Application class set up by Hilt that starts background sync once startSyncObservers is called:
 * it enqueues a sync each time the network monitor reports becoming reliable, and once at once if
 * it already is.
 */
package com.zentalix.blizzard

import android.app.Application
import com.zentalix.blizzard.util.NetworkStateMonitor
import com.zentalix.blizzard.worker.SyncScheduler
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

@HiltAndroidApp(Application::class)
class BlizzardApplication : Hilt_BlizzardApplication() {

    @Inject
    lateinit var networkStateMonitor: NetworkStateMonitor

    private var observersStarted = false

    override fun onCreate() {
        super.onCreate()
    }

    fun startSyncObservers() {
        // Repeat calls return early, so the listener is set and the first sync enqueued only once.
        if (observersStarted) return
        observersStarted = true
        networkStateMonitor.setOnBecameReliableListener {
            SyncScheduler.enqueueSoon(this)
        }
        // The listener covers later changes; this check enqueues a sync right away when the
        // network is already reliable at call time.
        if (networkStateMonitor.isNetworkReliable()) {
            SyncScheduler.enqueueSoon(this)
        }
    }
}
