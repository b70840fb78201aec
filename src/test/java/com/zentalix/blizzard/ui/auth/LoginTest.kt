/*
 * Drives the sign-in screen through two end-to-end cases. In the first, a successful sign-in lands
 * on the jobs list and a logout returns to LoginActivity. In the second, a sign-in is refused,
 * first before any request is sent and then after the server rejects the password. Request counts
 * read from the shared server tell a check made on the form apart from an answer given by the
 * server.
 */
package com.zentalix.blizzard.ui.auth

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.ui.jobs.JobsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    @Test
    fun signInOpensSitesAndLogoutReturnsToLogin() {
        val main = signIn("crew", "crew123")
        assertTrue(shown(main) is JobsFragment)

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_logout))
        // Logout finishes the main activity later, so the test waits for isFinishing before
        // reading the intent it started.
        waitUntil("logout") { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(1, server.requestCount("auth/logout"))
        // A new LoginActivity built after logout must stay open instead of finishing at once.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(login.isFinishing)
    }

    @Test
    fun emptyFieldOrWrongPasswordIsRefusedOnTheLoginScreen() {
        setOnline(true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val hint = login.findViewById<TextView>(R.id.tvLoginHint)!!
        login.findViewById<EditText>(R.id.etUsername)!!.setText("crew")
        login.findViewById<View>(R.id.btnLogin)!!.performClick()
        assertEquals("Enter your username and password", hint.text.toString())
        // With the password left empty, no login request reaches the server, so the hint comes
        // from the form's own check.
        assertEquals(0, server.requestCount("auth/login"))

        login.findViewById<EditText>(R.id.etPassword)!!.setText("wrong")
        login.findViewById<View>(R.id.btnLogin)!!.performClick()
        // The login button enabled again is the signal that the server's refusal has been handled.
        waitUntil("the refusal") { login.findViewById<View>(R.id.btnLogin)!!.isEnabled }
        assertEquals("Invalid username or password", hint.text.toString())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }
}
