/*
 * Checks the sync banner, its dialog, the Sync menu item and the background SyncWorker together,
 * against the server. Each test signs in as admin and waits for the sync the app queues on its
 * own. That wait uses syncIdle: every run of the unique sync work has finished and SyncManager's
 * uiState is not syncing. setOnline switches the network, and the effect is read from the banner
 * text, the toasts and the request count. Server-side changes go through the API, so a later pull
 * shows up in the local database.
 */
package com.zentalix.blizzard.ui

import android.net.ConnectivityManager
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.data.model.WorkOrder
import com.zentalix.blizzard.data.model.WorkOrderService
import com.zentalix.blizzard.data.repository.JobsRepository
import com.zentalix.blizzard.data.repository.WorkOrderRepository
import com.zentalix.blizzard.util.SyncManager
import com.zentalix.blizzard.worker.SyncWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SyncScreenTest : AppTest() {
    /**
     * Getters, so each use asks the current app's Hilt component.
     */
    private val db get() = singleton<BlizzardDatabase>()
    private val api get() = singleton<BlizzardApiService>()
    private fun syncWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.UNIQUE_WORK).get()
    /**
     * An empty work list counts as not idle, so the check waits until a sync has been queued at
     * least once.
     */
    private fun syncIdle() = syncWork().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } } && !singleton<SyncManager>().uiState.value.isSyncing
    private fun localClientName() = runBlocking { db.clientDao().getClientById(1)!!.clientName }
    /**
     * Renames client 1 on the server only; the local name changes only once a pull brings it down.
     */
    private fun renameClientOnServer() = runBlocking { api.updateClient(1, mapOf("client_name" to "Maple Grove Estates")) }

    /** WorkManager stays bound to the app of the first test run in this JVM; bind it to this test's app as a fresh start would. */
    @Before
    fun startWorkManagerAfresh() {
        // Both static slots are emptied so the initialize below builds a new instance on this
        // test's app.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().build())
    }

    @After
    fun leaveNoWorkQueued() {
        // Cancelling and waiting on the result keeps a queued sync run from reaching the next
        // test.
        WorkManager.getInstance(app).cancelAllWork().result.get()
    }

    /** Signs in as admin, waits for the sync the app starts on its own and returns the banner. */
    private fun signedIn(): Pair<MainActivity, TextView> {
        val main = signIn("admin", "admin123")
        waitUntil("the first sync") { syncIdle() }
        return main to main.findViewById(R.id.syncBanner)!!
    }

    private fun openBanner(main: MainActivity) {
        main.findViewById<TextView>(R.id.syncBanner)!!.performClick()
        waitUntil("the sync dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun offlineWorkWaitsInTheBannerGoesUpWhenTheNetworkReturnsAndSyncBringsServerChangesDown() {
        val (main, banner) = signedIn()
        // Straight after the first sync, the banner reports it as just done.
        assertEquals("Synced just now", banner.text.toString())

        setOnline(false)
        val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        runBlocking {
            singleton<JobsRepository>().saveJob(101, mapOf("notes" to "Gate code 1234")).getOrThrow()
            val service = db.serviceDao().getServicesByJobIds(listOf(102)).first()
            val now = System.currentTimeMillis()
            singleton<WorkOrderRepository>().saveWorkOrder(
                WorkOrder(jobId = 102, startedAt = now - 60_000, completedAt = now, status = "completed"),
                listOf(WorkOrderService(null, null, service.id, service.id, service.serviceType, null, null)),
                listOf(photo.path)
            ).getOrThrow()
        }
        // The three pending items are the site change, the work order and its one photo, as the
        // dialog lists below.
        waitUntil("the pending count") { banner.text.toString() == "Offline. Showing saved data · 3 pending" }
        // This count must not move: offline, neither the menu nor Sync now may reach the server.
        val requests = server.requestCount("")
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sync))
        assertEquals("Offline. Showing saved data. Sync when online.", ShadowToast.getTextOfLatestToast())

        openBanner(main)
        find(dialog(), "Site changes · 100 Maple Ave\nWaiting to upload")
        find(dialog(), "Log work · 120 Maple Ave\nSaved on this device")
        find(dialog(), "1 photos waiting to upload")
        tap(dialog(), "Sync now")
        assertEquals("Offline. Showing saved data. Sync when online.", ShadowToast.getTextOfLatestToast())
        assertEquals(requests, server.requestCount(""))

        // Back online, SyncWorker runs the sync that SyncScheduler queued.
        setOnline(true)
        // Waits for both the worker's run to finish and the banner to return to synced.
        waitUntil("the worker's sync") { syncIdle() && banner.text.toString() == "Synced just now" }
        runBlocking {
            assertEquals("Gate code 1234", api.getJob(101).body()!!.item()!!.plowingNotes)
            // The uploaded order is found on the server by its site, 102, and carries the one
            // photo.
            assertEquals(1, api.getWorkOrders().body()!!.items().single { it.jobId == 102 }.images!!.size)
        }

        renameClientOnServer()
        runBlocking { api.updateJob(105, mapOf("notes" to "Salt the ramp first")) }
        // Both server-side changes reach the device only through the pull that this menu sync
        // runs.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sync))
        waitUntil("the sync's toast") { ShadowToast.getTextOfLatestToast() == "Sync completed" }
        assertEquals("Maple Grove Estates", localClientName())
        assertEquals("Salt the ramp first", runBlocking { db.jobDao().getJobById(105)!!.plowingNotes })
    }

    @Test
    fun onAPoorConnectionSyncIsLeftToTheWorker() {
        val (main, banner) = signedIn()
        // Lets the first sync's remaining requests finish, so the request count taken below stays
        // put.
        settle()
        // A network that was lost and is back counts as poor for a minute.
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // A loss followed by regained capabilities is what marks the connection as poor.
        shadowOf(manager).networkCallbacks.forEach { it.onLost(manager.activeNetwork!!) }
        setOnline(true)
        waitUntil("the banner") { banner.text.toString() == "Poor connection. Changes stay local" }

        val requests = server.requestCount("")
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sync))
        assertEquals("Connection too weak. Changes stay on this device until it improves.", ShadowToast.getTextOfLatestToast())
        // The queued worker run stays pending, left for when the connection improves.
        assertFalse(syncWork().single().state.isFinished)
        assertEquals(requests, server.requestCount(""))
    }

    @Test
    fun networkBecomingReliableStartsASyncOfItsOwn() {
        signedIn()
        setOnline(false)
        renameClientOnServer()
        // No menu tap is made: the network's return alone starts the sync that pulls the rename.
        setOnline(true)
        waitUntil("the worker's sync") { localClientName() == "Maple Grove Estates" }
    }

    @Test
    fun aRefusedUploadStaysQueuedWithItsReasonAndTheSyncPullsNothing() {
        val (main, banner) = signedIn()
        setOnline(false)
        // The server refuses this route, so the change cannot upload.
        runBlocking { singleton<JobsRepository>().saveJob(101, mapOf("route" to "Nowhere")).getOrThrow() }
        renameClientOnServer()
        setOnline(true)
        // After one failed attempt the worker is enqueued again for a retry.
        waitUntil("the worker's try") { syncWork().single().let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sync))
        waitUntil("the sync's toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Couldn't upload field work. Will retry. Pull skipped to protect local data.", ShadowToast.getTextOfLatestToast())
        // Because the upload failed the pull was skipped, so the server-side rename has not
        // reached the device.
        assertEquals("Maple Grove HOA", localClientName())
        // The refused change still counts as waiting.
        assertEquals("Online · 1 waiting to sync", banner.text.toString())
        openBanner(main)
        // The dialog shows the server's reason under the site's address in place of "Waiting to
        // upload".
        find(dialog(), "Site changes · 100 Maple Ave\nUnknown route: Nowhere")
    }
}
