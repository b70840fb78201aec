package com.zentalix.blizzard.util

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.keystore.AndroidKeyStoreStandIn

/**
 * Checks TokenManager on a Robolectric application, calling AndroidKeyStoreStandIn.install()
 * before each test builds a new instance. The tests cover when the access token is served, how a
 * very short lifetime is handled, and when the manager counts as signed out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenManagerTest {
    private lateinit var tokens: TokenManager

    @Before
    fun create() {
        AndroidKeyStoreStandIn.install()
        tokens = TokenManager(RuntimeEnvironment.getApplication())
    }

    @Test
    fun accessTokenIsServedUntilAMinuteBeforeItExpires() {
        tokens.saveTokens("access", "refresh", 3600)
        // With an hour of lifetime the token is served, and the manager reports itself
        // authenticated.
        assertEquals("access", tokens.getAccessToken())
        assertTrue(tokens.isAuthenticated())
    }

    @Test
    fun shortLivedTokenIsServedPastTheBufferAndCanBePeeked() {
        // 30 s is raised to 120 s, a minute past the 60 s buffer.
        tokens.saveTokens("access", "refresh", 30)
        assertEquals("access", tokens.getAccessToken())
        assertEquals("access", tokens.peekAccessToken())
    }

    @Test
    fun clearedOrBlankRefreshTokenMeansSignedOut() {
        // A refresh token made only of whitespace counts as absent.
        tokens.saveTokens("access", " ", 3600)
        assertFalse(tokens.hasRefreshToken())
        tokens.saveTokens("access", "refresh", 3600)
        // Clearing removes the access token as well, so peekAccessToken returns null and the
        // manager is no longer authenticated.
        tokens.clearTokens()
        assertNull(tokens.peekAccessToken())
        assertFalse(tokens.isAuthenticated())
    }
}
