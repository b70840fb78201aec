/*
 * Exercises the data layer against the running app's own singletons and the test server. It covers
 * offline site edits and work orders queued and later sent by SyncManager, token refresh and its
 * refusal, and cookies kept across a restart and cleared at logout. Each test starts signed in as
 * admin through AuthRepository. singleton() takes objects from the app's Hilt component, so the
 * tests share the database, tokens and cookie jar the app uses. setOnline switches the
 * connectivity that decides between queuing a change and sending it.
 */
package com.zentalix.blizzard.data.repository

import com.google.gson.Gson
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.data.model.WorkOrder
import com.zentalix.blizzard.data.model.WorkOrderService
import com.zentalix.blizzard.util.CookieManager
import com.zentalix.blizzard.util.SessionManager
import com.zentalix.blizzard.util.SyncManager
import com.zentalix.blizzard.util.TokenManager
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SyncTest : AppTest() {
    private lateinit var auth: AuthRepository

    @Before
    fun signIn() = runBlocking {
        setOnline(true)
        // The repository is built from its Hilt factory, with four singletons chosen by parameter
        // type plus the app. getOrThrow fails the setup if login fails.
        auth = AuthRepository_Factory.newInstance(singleton(), singleton(), singleton(), singleton(), app)
        auth.login("admin", "admin123").getOrThrow()
        // Ends the block with Unit so runBlocking returns Unit, as a JUnit method must.
        Unit
    }

    @Test
    fun siteEditMadeOfflineIsQueuedAndSentBySync() = runBlocking {
        val sync = singleton<SyncManager>()
        val db = singleton<BlizzardDatabase>()
        // A first sync pulls the sites down, so the device has one to edit.
        assertTrue(sync.syncAll().success)
        val site = db.jobDao().getAllJobs().first().first()

        setOnline(false)
        // Offline, saveJob writes the edit to the local row at once (the notes field lands in
        // plowingNotes) and queues exactly one pending mutation.
        singleton<JobsRepository>().saveJob(site.id, mapOf("notes" to "Gate code 1234")).getOrThrow()
        assertEquals("Gate code 1234", db.jobDao().getJobById(site.id)!!.plowingNotes)
        assertEquals(1, db.pendingMutationDao().count())

        setOnline(true)
        // On failure, the sync's own message becomes the assertion message.
        sync.syncAll().let { assertTrue(it.message, it.success) }
        assertEquals(0, db.pendingMutationDao().count())
        // Read back through the API rather than the database, to show the edit reached the server.
        val onServer = singleton<BlizzardApiService>().getJob(site.id).body()!!.item()!!
        assertEquals("Gate code 1234", onServer.plowingNotes)
    }

    @Test
    fun workOrderSavedLocallyGoesUpWithItsPhotoAndGetsItsServerId() = runBlocking {
        val db = singleton<BlizzardDatabase>()
        assertTrue(singleton<SyncManager>().syncAll().success)
        val site = db.jobDao().getAllJobs().first().first()
        val service = db.serviceDao().getServicesByJobIds(listOf(site.id)).first()
        // Any bytes do as the photo; the work order keeps only its path.
        val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        setOnline(false)
        val now = System.currentTimeMillis()
        val id = singleton<WorkOrderRepository>().saveWorkOrder(
            WorkOrder(jobId = site.id, startedAt = now - 60_000, completedAt = now, status = "completed"),
            listOf(WorkOrderService(null, null, service.id, service.id, service.serviceType, null, null)),
            listOf(photo.path)
        ).getOrThrow()
        // Saved while offline, the order has a local id but no server id yet.
        assertEquals(null, db.workOrderDao().getWorkOrderById(id)!!.serverId)

        setOnline(true)
        singleton<SyncManager>().syncAll().let { assertTrue(it.message, it.success) }
        val stored = db.workOrderDao().getWorkOrderById(id)!!
        assertNotNull(stored.serverId)
        assertTrue(stored.synced)
        val image = db.workOrderImageDao().getImagesByWorkOrderIdSync(id).single()
        assertTrue(image.synced)
        // After upload, the image's server path lies under the server's base URL.
        assertTrue(image.serverImagePath!!.startsWith(server.baseUrl()))
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        // Only the token issued at this login lives one second; the 1.1 s sleep lets it expire,
        // and later tokens last an hour.
        server.setAccessTokenLifetimeSeconds(1)
        auth.login("admin", "admin123").getOrThrow()
        server.setAccessTokenLifetimeSeconds(3600)
        Thread.sleep(1_100)

        assertTrue(singleton<BlizzardApiService>().getRoutes().isSuccessful)
        // Exactly one refresh request, with the call still succeeding, means the call was retried
        // with the new token.
        assertEquals(1, server.requestCount("auth/refresh"))
    }

    @Test
    fun refusedRefreshSignsOut() = runBlocking {
        // With every token revoked the refresh is refused, so the call ends as 401 and both tokens
        // and session are cleared.
        server.revokeAllTokens()
        assertEquals(401, singleton<BlizzardApiService>().getRoutes().code())
        assertFalse(singleton<TokenManager>().isAuthenticated())
        assertFalse(singleton<SessionManager>().isLoggedIn())
    }

    @Test
    fun cookiesOutliveARestartAndLogoutClearsTokensSessionAndCookies() = runBlocking {
        val url = server.baseUrl().toHttpUrl()
        // A new CookieManager sees only what was persisted, so a non-empty load shows the login's
        // cookies reached the preferences file.
        assertTrue(CookieManager(app, Gson()).loadForRequest(url).isNotEmpty())

        auth.logout()
        assertEquals(null, singleton<TokenManager>().peekAccessToken())
        assertFalse(singleton<SessionManager>().isLoggedIn())
        assertTrue(singleton<CookieManager>().loadForRequest(url).isEmpty())
        // The fresh instance reads the file, so this checks logout cleared the stored cookies and
        // not just the singleton's map.
        assertTrue(CookieManager(app, Gson()).loadForRequest(url).isEmpty())
    }
}
