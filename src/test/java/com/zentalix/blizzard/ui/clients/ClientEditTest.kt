/*
 * Covers the client form for an admin: creating a client from the list, editing one from its
 * detail screen, a blank name rejected on the form, and a save that fails because the server is
 * stopped. The helpers chain: openNewClientForm relies on openClients having waited for a filled
 * list, then taps "Add client" and waits for the form to be resumed. Form fields are found by view
 * tag, so the assertions depend on those tags. After a save, the test checks both the screen that
 * follows and the row stored in the local database.
 */
package com.zentalix.blizzard.ui.clients

import android.view.View
import android.widget.EditText
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.local.BlizzardDatabase
import com.zentalix.blizzard.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Creating or editing a client. A tall screen lays out every row of the list and the whole form. */
@Config(qualifiers = "w400dp-h3000dp")
class ClientEditTest : AppTest() {

    /**
     * Switches to the clients tab and waits for a "2 sites" label, which shows only once a
     * client's sites are in the list. It returns the decor view that later lookups use as their
     * root.
     */
    private fun openClients(main: MainActivity): View {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = R.id.nav_clients
        waitUntil("the clients list") { shown(main) is ClientsFragment && findAll(main.window.decorView, "2 sites").isNotEmpty() }
        return main.window.decorView
    }

    private fun openNewClientForm(main: MainActivity): View {
        val root = openClients(main)
        described(root, "Add client").single().performClick()
        // Waiting for isResumed lets the form finish coming up before any field is filled.
        waitUntil("the new-client form") { shown(main) is ClientEditFragment && shown(main)!!.isResumed }
        return root
    }

    /**
     * Finds an EditText by its view tag; the !! fails the test at once if no view carries that
     * tag.
     */
    private fun field(root: View, tag: String) = root.findViewWithTag<EditText>(tag)!!

    @Test
    fun anAdminCreatesAClientFromTheListAndEditsItFromItsDetail() {
        val main = signIn("admin", "admin123")
        val root = openNewClientForm(main)
        field(root, "client_name").setText("Zed Hardware")
        field(root, "email").setText("zed@hardware.test")
        tap(root, "Save Client")
        waitUntil("the list with the new client") { shown(main) is ClientsFragment && findAll(root, "Zed Hardware").isNotEmpty() }
        assertEquals("Client saved successfully", ShadowToast.getTextOfLatestToast())

        tap(root, "Maple Grove Homeowners")
        waitUntil("the client's detail") { shown(main) is ClientDetailFragment && findAll(root, "Sites").isNotEmpty() }
        // "Edit client" can match more than one view, so only the one on screen is clicked.
        described(root, "Edit client").single { it.isShown }.performClick()
        // The form counts as loaded only once the email field holds the stored client's address.
        waitUntil("the client's form") { shown(main) is ClientEditFragment && field(root, "email").text.toString() == "mary@maplegrove.test" }
        assertEquals("Gate code 4411", field(root, "customer_notes").text.toString())
        field(root, "email").setText("office@maplegrove.test")
        tap(root, "Save Client")
        waitUntil("the detail with the new email") { shown(main) is ClientDetailFragment && findAll(root, "Email office@maplegrove.test").isNotEmpty() }
        find(root, "Gate code 4411") // the untouched fields were sent back as they were
        // Reads client 1 straight from the local database to show the edit was stored there.
        // billingAddress, which the form never changed, must keep its old value.
        val saved = runBlocking { singleton<BlizzardDatabase>().clientDao().getClientById(1)!! }
        assertEquals(listOf("office@maplegrove.test", "100 Maple Ave"), listOf(saved.email, saved.billingAddress))
    }

    @Test
    fun aBlankNameIsRefusedOnTheFormAndAFailedSaveKeepsTheFormOpen() {
        val main = signIn("admin", "admin123")
        val root = openNewClientForm(main)
        // A name made only of spaces is refused the same way as an empty one.
        field(root, "client_name").setText("   ")
        field(root, "email").setText("nobody@example.test")
        // Recorded first, so the equal count below proves the refused form sent nothing.
        val sent = server.requestCount("api/v1/clients")
        tap(root, "Save Client")
        assertEquals("This field is required", field(root, "client_name").error)
        assertEquals(sent, server.requestCount("api/v1/clients"))

        server.stop() // the server cannot be reached
        field(root, "client_name").setText("Nobody Inc")
        val toasts = ShadowToast.shownToastCount()
        tap(root, "Save Client")
        // A new toast together with the save button enabled again marks the failed attempt as
        // finished.
        waitUntil("the failure") { ShadowToast.shownToastCount() > toasts && find(root, "Save Client").isEnabled }
        assertTrue(ShadowToast.getTextOfLatestToast() != "Client saved successfully")
        assertTrue(shown(main) is ClientEditFragment)
        assertEquals("Nobody Inc", field(root, "client_name").text.toString())
    }
}
