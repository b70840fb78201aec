/*
 * Drives the screens as a user does, through Robolectric activities. A signed-out start shows the
 * login screen. After sign-in, every bottom tab and overflow menu entry is opened and checked by
 * the fragment MainActivity shows in its container. waitUntil runs the main looper until that
 * fragment is both of the expected type and resumed, since fragment transactions only complete as
 * the looper runs.
 */
package com.zentalix.blizzard.ui

import android.view.View
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.ui.auth.LoginActivity
import com.zentalix.blizzard.ui.clients.ClientsFragment
import com.zentalix.blizzard.ui.export.ExportFragment
import com.zentalix.blizzard.ui.jobs.JobsFragment
import com.zentalix.blizzard.ui.map.MapFragment
import com.zentalix.blizzard.ui.messages.MessagesFragment
import com.zentalix.blizzard.ui.routes.RoutesFragment
import com.zentalix.blizzard.ui.servicerequests.ServiceRequestsFragment
import com.zentalix.blizzard.ui.supplies.SuppliesFragment
import com.zentalix.blizzard.ui.users.UsersFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ScreensTest : AppTest() {

    @Test
    fun signedOutStartShowsTheLoginScreenAndMainSendsBackToIt() {
        setOnline(true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(login.isFinishing)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.btnLogin)!!.visibility)

        // Without a session MainActivity finishes at once and starts LoginActivity in its place.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun signingInShowsSitesAndEveryTabAndMenuEntryOpensItsScreen() {
        // For this user, the first screen after sign-in is the sites list.
        val main = signIn("super", "super123")
        assertTrue(shown(main) is JobsFragment)

        val tabs = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!
        for ((tab, screen) in listOf(
            R.id.nav_map to MapFragment::class.java,
            R.id.nav_routes to RoutesFragment::class.java,
            R.id.nav_clients to ClientsFragment::class.java,
            R.id.nav_jobs to JobsFragment::class.java,
        )) {
            // Setting selectedItemId runs the same selection listener a tap on the tab does.
            tabs.selectedItemId = tab
            waitUntil("tab $screen") { screen.isInstance(shown(main)) && shown(main)!!.isResumed }
        }
        for ((item, screen) in listOf(
            R.id.action_messages to MessagesFragment::class.java,
            R.id.action_service_requests to ServiceRequestsFragment::class.java,
            R.id.action_supplies to SuppliesFragment::class.java,
            R.id.action_manage_users to UsersFragment::class.java,
            R.id.action_export_data to ExportFragment::class.java,
        )) {
            // clickMenuItem returns true only if the activity handled the item.
            assertTrue(shadowOf(main).clickMenuItem(item))
            waitUntil("menu $screen") { screen.isInstance(shown(main)) && shown(main)!!.isResumed }
        }
        tabs.selectedItemId = R.id.nav_jobs // the tab still selected leads back to its screen
        // Requires the fragment to be resumed again, not merely found, after the menu screens
        // replaced it.
        waitUntil("Sites again") { shown(main) is JobsFragment && shown(main)!!.isResumed }
    }
}
