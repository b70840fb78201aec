/*
 * Checks, through the screens, how the app handles a session the server has expired or revoked.
 * The first test signs in with a one-second token and then starts MainActivity afresh, so its
 * first server load must refresh the token. The second revokes all tokens while signed in and
 * checks that the sign-out holds for the next start.
 */
package com.zentalix.blizzard.ui

import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.repository.AuthRepository
import com.zentalix.blizzard.ui.auth.LoginActivity
import com.zentalix.blizzard.ui.messages.MessagesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SessionTest : AppTest() {

    @Test
    fun anAccessTokenThatExpiredOnTheServerIsRefreshedOnceAndTheScreenShowsServerData() {
        server.setAccessTokenLifetimeSeconds(1)
        val intent = logIn("crew", "crew123")
        server.setAccessTokenLifetimeSeconds(3600)
        // Only the token from this sign-in is short-lived, and the sleep outlasts it.
        Thread.sleep(1_100)

        // The next start: the sites come from the server, as the device holds none yet.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitUntil("the sites") { findAll(main.window.decorView, "100 Maple Ave").isNotEmpty() }
        // All the first screen's calls together cause a single refresh.
        assertEquals(1, server.requestCount("auth/refresh"))
        // The last request carried the session cookie set at sign-in, so the cookie jar sends it.
        assertTrue(server.lastCookieHeader()!!.startsWith("session=s_"))
    }

    @Test
    fun aRevokedSessionSignsOutAndTheNextStartShowsLogin() {
        val main = signIn("crew", "crew123")

        server.revokeAllTokens()
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_messages))
        // Opening Messages calls the server, whose refused refresh signs the user out while the
        // screen stays shown.
        waitUntil("the refused refresh") { shown(main) is MessagesFragment && !singleton<AuthRepository>().isLoggedIn() }

        // Started afresh, the app stays on its login screen.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(login.isFinishing)
        // No activity is started, so the login screen found no session to skip past.
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
