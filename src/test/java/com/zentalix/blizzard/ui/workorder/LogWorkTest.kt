/*
 * Drives the Log work screen end to end against the app's API service and local database, checking
 * each step on both sides. Each test opens a site's work order screen through openLogWork, then
 * chains startWork, addPhoto and complete in that order, since Complete waits on a saved draft and
 * a listed photo. The small helpers read the server's work orders and site status through
 * BlizzardApiService and the site's latest local work order through BlizzardDatabase, and
 * waitUntil polls them until the app's background work lands. The tests cover the full flow,
 * cancelling, refusals, unit-priced services and offline work sent by a later sync.
 */
package com.zentalix.blizzard.ui.workorder

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.data.repository.AuthRepository_Factory
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.ui.jobs.JobDetailFragment
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Logging work on a site from its "Log work" button. */
@Config(qualifiers = "h1600dp") // every site of the list on screen
class LogWorkTest : AppTest() {
    /**
     * Each getter looks up the singleton on every call rather than caching it; the `!!` calls
     * below make an empty or failed response throw inside the polled condition.
     */
    private val api get() = singleton<BlizzardApiService>()
    private val db get() = singleton<BlizzardDatabase>()
    private fun serverWorkOrders() = runBlocking { api.getWorkOrders().body()!!.items() }
    private fun serverStatus(site: Int) = runBlocking { api.getJob(site).body()!!.item()!!.jobStatus }
    private fun localWorkOrder(site: Int) = runBlocking { db.workOrderDao().getLatestWorkOrderForJob(site) }

    /**
     * Signs in as the crew user, opens the site by address and waits until the work order screen
     * shows Start Work, so callers can tap it straight away.
     */
    private fun openLogWork(address: String): MainActivity {
        val main = openSite("crew", "crew123", address)
        val root = main.window.decorView
        tap(root, "Log work")
        waitUntil("the log work screen") { shown(main) is WorkOrderDetailFragment && findAll(root, "Start Work").isNotEmpty() }
        return main
    }

    /** Taps Start Work and waits, as a user's pace allows, until the site's draft work order is saved. */
    private fun startWork(main: MainActivity, site: Int) {
        tap(main.window.decorView, "Start Work")
        waitUntil("the draft") { localWorkOrder(site) != null }
    }

    /** Taps Upload, picks "Take Photo" or "Choose from Gallery" and answers the app it opens. */
    private fun addPhoto(main: MainActivity, fromCamera: Boolean) {
        tap(main.window.decorView, "Upload")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, if (fromCamera) 0 else 1, 0)
        val request = shadowOf(main).nextStartedActivityForResult
        val answer = Intent()
        if (fromCamera) {
            // The camera answer carries no data: the bytes are written to a file under the
            // external files directory named after the last path segment of the EXTRA_OUTPUT uri,
            // so the app reads the photo from the place it asked for.
            val target = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            File(main.getExternalFilesDir(null), target.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        } else {
            // The gallery answer instead returns a content uri whose stream is registered with the
            // shadow resolver.
            val picked = Uri.parse("content://gallery/photos/7")
            shadowOf(main.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(4, 5, 6)))
            answer.data = picked
        }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, answer)
        // An enabled Complete button is taken as the sign that the photo was listed.
        waitUntil("the photo in the list") { find(main.window.decorView, "Complete").isEnabled }
    }

    private fun complete(main: MainActivity) {
        tap(main.window.decorView, "Complete")
        waitUntil("the work order saved") { ShadowToast.getTextOfLatestToast() == "Work order completed successfully" }
    }

    @Test
    fun loggingWorkStartsTheSiteAndCompletesOneWorkOrderWithItsPhoto() {
        val main = openLogWork("100 Maple Ave")
        val root = main.window.decorView
        tap(root, "Start Work")
        // One tap of Start Work must both move the site to "in_process" on the server and save a
        // local draft.
        waitUntil("the site in process and a draft") { serverStatus(101) == "in_process" && localWorkOrder(101) != null }
        // The local draft is marked "processing", a different word from the server's "in_process".
        assertEquals("processing", localWorkOrder(101)!!.status)
        tap(root, "Pause")
        tap(root, "Resume")
        // After Resume, the Pause button is shown again.
        assertTrue(findAll(root, "Pause").isNotEmpty())

        tap(root, "Plowing")
        // The third entry of the spinner tagged pct_1001 is expected to reach the server as
        // completionPct 75 for siteServiceId 1001.
        root.findViewWithTag<Spinner>("pct_1001").setSelection(2)
        (find(root, "Enter notes") as EditText).setText("Piled in the NE corner")
        // Complete stays disabled while no photo is listed, even though a service is already
        // chosen.
        assertFalse(find(root, "Complete").isEnabled)
        addPhoto(main, fromCamera = true)
        complete(main)

        // Waits until the database holds no unsynced work orders, which covers both the work order
        // and its photo.
        waitUntil("the work order and photo sent") { runBlocking { db.workOrderDao().getUnsyncedWorkOrders().isEmpty() } }
        val wo = serverWorkOrders().single()
        assertEquals("completed", wo.status)
        assertEquals("Piled in the NE corner", wo.notes)
        assertEquals(1001 to 75, wo.services!!.single().let { it.siteServiceId to it.completionPct })
        assertEquals(1, wo.images!!.size)
        assertEquals("done", serverStatus(101))
        val local = localWorkOrder(101)!!
        // The local row must carry the server's id, and its one image must be flagged as synced.
        assertEquals(wo.id, local.serverId)
        assertTrue(runBlocking { db.workOrderImageDao().getImagesByWorkOrderIdSync(local.id) }.single().synced)
        assertTrue(shown(main) is JobDetailFragment)
    }

    @Test
    fun cancelSendsTheSiteBackToWaiting() {
        val main = openLogWork("100 Maple Ave")
        tap(main.window.decorView, "Start Work")
        waitUntil("the site in process") { serverStatus(101) == "in_process" }
        tap(main.window.decorView, "Cancel")
        // Only the Button labelled "Cancel Work" is clicked, so another view with the same text
        // cannot be picked by mistake.
        findAll(dialog(), "Cancel Work").first { it is Button }.performClick()
        waitUntil("the site waiting again") { serverStatus(101) == "waiting" && shown(main) is JobDetailFragment }
    }

    @Test
    fun completeNeedsAServiceAndTakesAGalleryPhoto() {
        val main = openLogWork("100 Maple Ave")
        val root = main.window.decorView
        startWork(main, 101)
        addPhoto(main, fromCamera = false)
        tap(root, "Complete")
        // A photo alone is not enough: with no service chosen the app shows this error and stays
        // on the work order screen.
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Error: Select at least one service to log" }
        assertTrue(shown(main) is WorkOrderDetailFragment)

        tap(root, "Plowing")
        complete(main)
        waitUntil("the photo sent") { serverWorkOrders().singleOrNull()?.images?.size == 1 }
    }

    @Test
    fun quantityPricedServicesAreLoggedByUnits() {
        val site = runBlocking { // a site whose only service is priced by units, made by the office
            // The office login uses an AuthRepository built from four singletons and the app. It
            // creates a site whose only service is "deice" and logs out in `also`, after the new
            // id has been read.
            val office = AuthRepository_Factory.newInstance(singleton(), singleton(), singleton(), singleton(), app)
            office.login("admin", "admin123")
            api.createJob(mapOf("client_id" to "1", "address" to "7 Salt Way", "route" to "North",
                "services" to """[{"service_type":"deice"}]""")).body()!!.id!!.also { office.logout() }
        }
        val main = openLogWork("7 Salt Way")
        val root = main.window.decorView
        startWork(main, site)
        // Three taps of + and one of − are expected to net 2.0 units on the server.
        repeat(3) { findAll(root, "+").last { it is Button }.performClick() }
        findAll(root, "-").last { it is Button }.performClick()
        addPhoto(main, fromCamera = true)
        complete(main)
        waitUntil("the work order sent") { serverWorkOrders().singleOrNull()?.status == "completed" }
        assertEquals(2.0, serverWorkOrders().single().services!!.single().quantity)
    }

    @Test
    fun workLoggedOfflineIsKeptAndSentByTheNextSync() {
        val main = openLogWork("100 Maple Ave")
        val root = main.window.decorView
        // Going offline before Start Work keeps the server untouched: no work order, and the site
        // stays "waiting".
        setOnline(false)
        startWork(main, 101)
        tap(root, "Plowing")
        addPhoto(main, fromCamera = true)
        complete(main)
        val local = localWorkOrder(101)!!
        // Offline, the row is stored as "completed" with no serverId, and serverId stays unset
        // until a sync reaches the server.
        assertEquals("completed" to null, local.status to local.serverId)
        assertTrue(serverWorkOrders().isEmpty())
        assertEquals("waiting", serverStatus(101))

        setOnline(true)
        // A manual sync from the menu must send the stored work order with its photo and move the
        // site to "done".
        shadowOf(main).clickMenuItem(R.id.action_sync)
        waitUntil("the work order sent") { serverWorkOrders().singleOrNull()?.images?.size == 1 && serverStatus(101) == "done" }
        assertEquals("completed", serverWorkOrders().single().status)
    }
}
