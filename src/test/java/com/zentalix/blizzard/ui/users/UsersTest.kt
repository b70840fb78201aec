/*
 * Tests the superadmin's Users screen and the toolbar items for each role. `openUsers` waits for a
 * known row, `openForm` waits for a text that shows the edit form has loaded, and `save` waits for
 * the list to show the saved row. Results are checked on the server through `getUsers`. The last
 * test signs in as three roles in turn, checks which menu items each one sees, and logs out each
 * time.
 */
package com.zentalix.blizzard.ui.users

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.api.BlizzardApiService
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.ui.export.ExportFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Users (superadmin only) and export (from the user menu). */
@Config(qualifiers = "h1600dp")
class UsersTest : AppTest() {
    /**
     * Returns null if the server has no user with that username.
     */
    private fun serverUser(name: String) = runBlocking { singleton<BlizzardApiService>().getUsers().body()!!.items() }.firstOrNull { it.username == name }

    private fun openUsers(main: MainActivity): View {
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_manage_users))
        // The plow2 row shows that the list has loaded from the server.
        waitUntil("the users") { shown(main) is UsersFragment && findAll(main.window.decorView, "plow2 · user").isNotEmpty() }
        return main.window.decorView
    }

    /**
     * Finds a form field by its "Enter …" hint text.
     */
    private fun field(root: View, hint: String) = find(root, "Enter $hint") as EditText

    private fun openForm(main: MainActivity, text: String, ready: String) {
        tap(main.window.decorView, text)
        // `ready` is a text that only shows once the form's data has loaded: a route checkbox for
        // a new user, or the user's email for an edit.
        waitUntil("the user form") { shown(main) is UserEditFragment && findAll(main.window.decorView, ready).isNotEmpty() }
    }

    /** Saves the form and waits for the users list to show [row]. */
    private fun save(main: MainActivity, row: String) {
        tap(main.window.decorView, "Save User")
        waitUntil("the users again") { shown(main) is UsersFragment && findAll(main.window.decorView, row).isNotEmpty() }
    }

    private fun deleteRow(root: View, text: String) {
        (find(root, text).parent as ViewGroup).getChildAt(1).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun superadminAddsEditsAndDeletesAUser() {
        val main = signIn("super", "super123")
        val root = openUsers(main)
        listOf("Casey Crew", "crew · user", "Olive Office", "Adam Admin", "Sue Super", "Pat Plow").forEach { find(root, it) }

        openForm(main, "Add user", "Downtown")
        field(root, "Username").setText("plow3")
        field(root, "Password").setText("snow123")
        field(root, "Email").setText("plow3@blizzard.test")
        field(root, "Full Name").setText("Robin Plow")
        // The role spinner is found by its tag; position 1 is saved as "operator", as checked
        // below.
        root.findViewWithTag<Spinner>("role").setSelection(1)
        (find(root, "Downtown") as CheckBox).performClick()
        save(main, "plow3 · operator")
        serverUser("plow3")!!.let {
            // The server stores active as 1 and the routes as one comma-separated string.
            assertEquals(listOf("plow3@blizzard.test", "Robin Plow", "operator", 1, "Downtown"),
                listOf(it.email, it.fullName, it.role, it.isActive, it.assignedRoutes))
        }

        openForm(main, "Pat Plow", "plow2@blizzard.test")
        // Waits for the route checkboxes, which load separately from the user's fields.
        waitUntil("the routes") { findAll(root, "South").isNotEmpty() }
        assertEquals("plow2", field(root, "Username").text.toString())
        assertTrue((find(root, "South") as CheckBox).isChecked)
        field(root, "Full Name").setText("Patricia Plow")
        (find(root, "Active") as CheckBox).performClick()
        (find(root, "North") as CheckBox).performClick()
        save(main, "plow2 · user · inactive")
        // Unchecking Active saves 0, and the newly checked North comes after the existing South.
        serverUser("plow2")!!.let { assertEquals(listOf("Patricia Plow", 0, "South, North"), listOf(it.fullName, it.isActive, it.assignedRoutes)) }

        deleteRow(root, "plow3 · operator")
        waitUntil("the user gone") { findAll(root, "plow3").isEmpty() }
        assertEquals(null, serverUser("plow3"))
    }

    @Test
    fun theServerRefusingAUsernameOrASelfDeleteShowsItsMessage() {
        val main = signIn("super", "super123")
        val root = openUsers(main)
        openForm(main, "Add user", "Downtown")
        field(root, "Username").setText("crew")
        field(root, "Password").setText("x1")
        tap(root, "Save User")
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Username crew is already taken" }
        // After a refusal the form stays open, so the input can be corrected.
        assertTrue(shown(main) is UserEditFragment)

        main.onBackPressedDispatcher.onBackPressed()
        waitUntil("the users again") { shown(main) is UsersFragment && findAll(root, "super · superadmin").isNotEmpty() }
        deleteRow(root, "super · superadmin")
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "You cannot delete your own account" }
        // The server still has its five users, so the self-delete was refused.
        assertEquals(5, runBlocking { singleton<BlizzardApiService>().getUsers().body()!!.items() }.size)
    }

    @Test
    fun manageUsersIsForTheSuperadminAndExportForEditors() {
        // Each pair lists whether Manage Users and Export are visible for that role.
        for ((user, visible) in listOf("crew" to listOf(false, false), "admin" to listOf(false, true), "super" to listOf(true, true))) {
            // Each test password is the username followed by "123".
            val main = signIn(user, "${user}123")
            val menu = main.findViewById<Toolbar>(R.id.toolbar)!!.menu
            assertEquals(user, visible, listOf(menu.findItem(R.id.action_manage_users).isVisible, menu.findItem(R.id.action_export_data).isVisible))
            if (user == "admin") {
                assertTrue(shadowOf(main).clickMenuItem(R.id.action_export_data))
                // The export screen only points to the admin tool, as its texts show.
                waitUntil("the export screen") { shown(main) is ExportFragment && findAll(main.window.decorView, "Exports moved to admin").isNotEmpty() }
                find(main.window.decorView, "Groundwork admin → Reports")
            }
            assertTrue(shadowOf(main).clickMenuItem(R.id.action_logout))
            // Logging out finishes the main activity.
            waitUntil("logout") { main.isFinishing }
            shadowOf(main).nextStartedActivity // the login screen it opens
        }
    }
}
