/*
 * Tests the Messages screen and the toolbar's unread badges against the test server. Each test
 * signs in, and `openMessages` opens the screen from the toolbar menu and waits for rows before
 * returning the window's root. The first test steps through the status and type filters, opens a
 * message and checks the read request and the badge. The second opens one screen online to fill
 * the cache, then another offline, and checks what the cache can and cannot serve.
 */
package com.zentalix.blizzard.ui.messages

import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.zentalix.blizzard.AppTest
import com.zentalix.blizzard.R
import com.zentalix.blizzard.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Messages with their filters, marking read, and the toolbar's badges. */
@Config(qualifiers = "w411dp-h2000dp")
class MessagesTest : AppTest() {
    /** The seed's senders, newest first; rows name the client where there is one. */
    private val senders = listOf("City Library", "Maple Grove HOA", "Bob's Bakery", "Nina Newlead")

    /**
     * Keeps the order of `senders`, not the order on screen, so comparing with a list checks which
     * senders show, given in seed order.
     */
    private fun listed(root: View) = senders.filter { findAll(root, it).isNotEmpty() }

    /**
     * Titles carry the counts, such as "Messages (2)", so a badge change is read as a title
     * change.
     */
    private fun menuTitles(main: MainActivity) =
        main.findViewById<Toolbar>(R.id.toolbar)!!.menu.let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }

    private fun openMessages(main: MainActivity): View {
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_messages))
        val root = main.window.decorView
        // Waits for at least one row as well as the resumed fragment, so the screen's first filter
        // must list something or this wait never ends.
        waitUntil("the messages") { (shown(main) as? MessagesFragment)?.isResumed == true && listed(root).isNotEmpty() }
        return root
    }

    @Test
    fun messagesFilterByStatusAndTypeOpeningOneMarksItReadAndTheToolbarShowsBadges() {
        val main = signIn("office", "office123")
        // The badges are checked before the screen opens, so they come from the main screen's own
        // count request.
        waitUntil("the badges") { menuTitles(main).containsAll(listOf("Messages (2)", "Service Requests (2)")) }
        val root = openMessages(main)
        assertEquals(listOf("City Library", "Maple Grove HOA"), listed(root)) // Unread is the first filter
        assertTrue(menuTitles(main).contains("Messages (2)")) // the new screen's menu keeps the badges

        tap(root, "All")
        // Equal to `senders` means all four rows show.
        waitUntil("every message") { listed(root) == senders }
        tap(root, "SMS")
        waitUntil("the text messages") { listed(root) == listOf("Maple Grove HOA", "Bob's Bakery") }

        tap(root, "Maple Grove HOA")
        find(dialog(), "Mary Maple")
        find(dialog(), "Can you plow the main lot before 6 tomorrow?")
        // Opening the message sends exactly one read request for message 1.
        waitUntil("the message marked read") { server.requestCount("messages/1/read") == 1 }
        tap(dialog(), "Close")
        tap(root, "Unread")
        // SMS stays selected, and Maple Grove HOA was its only unread text message, so Unread plus
        // SMS now lists nothing.
        waitUntil("no unread text message") { findAll(root, "No messages found").isNotEmpty() }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) // the counts are polled every 30 s
        // The Messages count drops from 2 to 1 only after that poll, not when the message is read.
        waitUntil("the lower badge") { menuTitles(main).contains("Messages (1)") }
    }

    @Test
    fun offlineTheListComesFromTheCacheAndOpeningAMessageSendsNothing() {
        val main = signIn("office", "office123")
        // This first, online screen loads the Unread list, which fills the cache that the offline
        // screen reads.
        openMessages(main)
        setOnline(false)
        val root = openMessages(main) // a new screen, fed by the cache of the Unread list
        assertEquals(listOf("City Library", "Maple Grove HOA"), listed(root))

        tap(root, "Email") // never loaded online: nothing cached
        // With no network and no cache for Email, the screen shows this toast instead of a list.
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "No internet and no cached messages yet. Sync once online." }

        tap(root, "City Library")
        find(dialog(), "Ramp icy")
        shadowOf(Looper.getMainLooper()).idle()
        // Opening a message offline still shows its text but sends no read request.
        assertEquals(0, server.requestCount("/read"))
    }
}
