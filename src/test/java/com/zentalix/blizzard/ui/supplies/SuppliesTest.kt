/*
 * Tests the Supplies screen and its Log Removal dialog, online and offline, with inventory checked
 * on the server through `getSupplies`. `openRemoval` signs in, opens Supplies, taps a row's Log
 * Removal and waits for the dialog's two spinners, the sizes first and then the users. `fill`
 * picks a size, types a bucket count and idles the looper so the computed tons update. The offline
 * test checks the queued payload and that the server's inventory changes only after the next sync.
 */
package com.zentalix.blizzard.ui.supplies

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The supplies list and logging a removal from a supply row. */
@Config(qualifiers = "h1600dp")
class SuppliesTest : AppTest() {
    private val db get() = singleton<BlizzardDatabase>()
    /**
     * Reads what is on hand from the server, so the assertions ignore any local count.
     */
    private fun onHand(id: Int) = runBlocking { singleton<BlizzardApiService>().getSupplies(null).body()!!.items().first { it.id == id }.currentInventoryTons }

    /**
     * Depth-first in layout order, so in the dialog index 0 is the size spinner and index 1 is the
     * user spinner.
     */
    private fun spinners(v: View): List<Spinner> =
        if (v is Spinner) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { spinners(g.getChildAt(it)) } }.orEmpty()

    /** Signs in, opens Supplies and the removal dialog of the [index]th supply row. */
    private fun openRemoval(user: String, password: String, index: Int = 0): Pair<MainActivity, AlertDialog> {
        val main = signIn(user, password)
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_supplies))
        // Both supplies show two Log Removal buttons until a material chip narrows the list.
        waitUntil("the supplies") { shown(main) is SuppliesFragment && findAll(main.window.decorView, "Log Removal").size == 2 }
        findAll(main.window.decorView, "Log Removal")[index].performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Waits until every spinner in the dialog has an adapter, because the sizes and users load
        // after the dialog opens.
        waitUntil("the sizes and users") { spinners(dialog.window!!.decorView).all { it.adapter != null } }
        return main to dialog
    }

    private fun fill(dialog: AlertDialog, size: Int, count: String) {
        val view = dialog.window!!.decorView
        spinners(view)[0].setSelection(size)
        (find(view, "Enter number of buckets") as EditText).setText(count)
        // Runs pending main-thread work so the count and size changes reach the calculated-tons
        // text before the test reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun logButton(dialog: AlertDialog) = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

    @Test
    fun loggingARemovalLowersTheSupplyOnTheServerAndReloadsTheList() {
        val (main, dialog) = openRemoval("plow2", "plow123")
        val root = main.window.decorView
        val view = dialog.window!!.decorView
        val (sizes, users) = spinners(view)
        assertEquals("Large loader bucket (1.25 tons/bucket)", sizes.adapter.getItem(1))
        assertEquals("Pat Plow", users.selectedItem) // the signed-in user
        fill(dialog, 1, "2")
        // 2 buckets × 1.25 tons per bucket = 2.5 tons.
        find(view, "Calculated tons: 2.5")
        (find(view, "Enter notes") as EditText).setText("Lot B")
        logButton(dialog).performClick()
        assertFalse(logButton(dialog).isEnabled) // while the removal is sent
        // Cancel is disabled during the send, like Log.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled)
        waitUntil("the dialog closed") { !dialog.isShowing }
        // 42.5 on hand − 2.5 removed = 40.0 on the server.
        assertEquals(40.0, onHand(1), 1e-9)
        waitUntil("the list reloaded") { findAll(root, "On hand: 40.00").isNotEmpty() }

        tap(root, "Ice melt") // material chip
        waitUntil("the ice melt supplies") { findAll(root, "Log Removal").size == 1 }
        find(root, "North depot")
    }

    @Test
    fun offlineTheRemovalIsQueuedWithItsDateAndTimeAndSentByTheNextSync() {
        val (main, dialog) = openRemoval("crew", "crew123")
        setOnline(false)
        val view = dialog.window!!.decorView
        tap(view, "Date:")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 0, 15); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        tap(view, "Select Time")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(6, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // Size 0 with 3 buckets.
        fill(dialog, 0, "3")
        logButton(dialog).performClick()
        waitUntil("the dialog closed") { !dialog.isShowing }
        val queued = runBlocking { db.pendingMutationDao().getAll() }.single()
        assertEquals("LOG_SUPPLY_REMOVAL", queued.kind)
        JSONObject(queued.payloadJson).let { p ->
            assertEquals(listOf("2025-01-15", "06:30", 1, 1, 3.0),
                listOf(p["removalDate"], p["removalTime"], p["supplyId"], p["userId"], p.getDouble("bucketCount")))
        }
        // The removal is only queued, so the server still has 42.5.
        assertEquals(42.5, onHand(1), 1e-9)

        setOnline(true)
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_sync))
        waitUntil("the removal sent") { runBlocking { db.pendingMutationDao().count() } == 0 }
        // The sync removes 1.5 tons, so 3 buckets of size 0 come to 0.5 tons per bucket.
        assertEquals(41.0, onHand(1), 1e-9)
    }

    @Test
    fun offlineAllStillListsEverySupplyAfterAMaterialWasPicked() {
        val main = signIn("crew", "crew123")
        val root = main.window.decorView
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_supplies))
        waitUntil("the supplies") { shown(main) is SuppliesFragment && findAll(root, "Log Removal").size == 2 }
        tap(root, "Ice melt")
        waitUntil("the ice melt supplies") { findAll(root, "Log Removal").size == 1 }
        setOnline(false)
        tap(root, "All")
        // Offline, All still lists both supplies after Ice melt was picked online.
        waitUntil("every supply again") { findAll(root, "Log Removal").size == 2 }
    }

    @Test
    fun aRemovalNeedsACountAndTheServerRefusesMoreThanIsOnHand() {
        val (_, dialog) = openRemoval("crew", "crew123", index = 1)
        logButton(dialog).performClick()
        // Without a count, the field shows this error and nothing is sent.
        assertEquals("Enter a positive quantity and select a size and operator", (find(dialog.window!!.decorView, "Enter number of buckets") as EditText).error)
        assertEquals(0, server.requestCount("supplies/removals"))

        fill(dialog, 1, "10") // 12.5 tons of the 8 on hand
        logButton(dialog).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Only 8.0 tons on hand at North depot" }
        // After the server refuses, the dialog stays open with Log enabled so the count can be
        // changed.
        assertTrue(dialog.isShowing && logButton(dialog).isEnabled)
        assertEquals(8.0, onHand(2), 1e-9)
        // A removal the server refuses is not queued for a later sync.
        assertEquals(0, runBlocking { db.pendingMutationDao().count() })
    }
}
