package com.zentalix.blizzard

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.ui.auth.LoginActivity
import com.zentalix.blizzard.ui.jobs.JobDetailFragment
import android.net.NetworkCapabilities
import dagger.hilt.internal.GeneratedComponentManager
import java.lang.reflect.ParameterizedType
import javax.inject.Provider
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.keystore.AndroidKeyStoreStandIn
import standin.server.StandInServer

/**
 * Runs the app as its host does: BlizzardApplication with its Hilt graph and the content providers
 * its manifest declares, the device keystore stand-in, and the base URL setting pointed at a
 * stand-in server of this test's own.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StandInServer
    val app get() = RuntimeEnvironment.getApplication() as BlizzardApplication

    @Before
    fun startServer() {
        AndroidKeyStoreStandIn.install()
        server = StandInServer.start(0)
        System.setProperty("blizzard.base_url", server.baseUrl())
        // A device creates the manifest's providers as the app starts; WorkManager starts in one.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    @After
    fun stopServer() = server.stop()

    /** One of the app's singletons, as its Hilt component provides it. */
    inline fun <reified T> singleton(): T {
        val component = (app as GeneratedComponentManager<*>).generatedComponent()
        val field = component.javaClass.declaredFields.first {
            (it.genericType as? ParameterizedType)?.actualTypeArguments?.firstOrNull() == T::class.java
        }
        field.isAccessible = true
        return (field.get(component) as Provider<*>).get() as T
    }

    /** Runs the main looper, letting background work finish, until [done] holds (30 s at most). */
    fun waitUntil(what: String = "the screen to settle", done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Lets requests already under way finish: the server gets none in two running windows of a
     * quarter second, and the main thread has handled the answers that came back in each.
     */
    fun settle() {
        var quietWindows = 0
        waitUntil("the server to go quiet") {
            val before = server.requestCount("")
            Thread.sleep(250)
            shadowOf(Looper.getMainLooper()).idle()
            quietWindows = if (server.requestCount("") == before) quietWindows + 1 else 0
            quietWindows == 2
        }
    }

    /** Gives the device's network validated internet or takes it away, and tells the app's callbacks. */
    fun setOnline(online: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(network, caps)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network!!, caps) }
    }

    /** Signs in on the login screen as a user does and returns the intent it opens MainActivity with. */
    fun logIn(username: String, password: String): Intent {
        setOnline(true)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername)!!.setText(username)
        login.findViewById<EditText>(R.id.etPassword)!!.setText(password)
        login.findViewById<View>(R.id.btnLogin)!!.performClick()
        waitUntil("sign-in") { shadowOf(login).peekNextStartedActivity() != null }
        return shadowOf(login).nextStartedActivity
    }

    /** Signs in and returns the MainActivity it opens, showing its first screen. */
    fun signIn(username: String, password: String): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, logIn(username, password)).setup().get()
        waitUntil("the first screen") { shown(main)?.isResumed == true }
        return main
    }

    /** Signs in and opens the site at [address] from the sites list. */
    fun openSite(username: String, password: String, address: String): MainActivity {
        val main = signIn(username, password)
        val root = main.window.decorView
        waitUntil("the site in the list") { findAll(root, address).isNotEmpty() }
        tap(root, address)
        waitUntil("the site screen") { shown(main) is JobDetailFragment && findAll(root, "Log work").isNotEmpty() }
        return main
    }

    /** The views under [root] whose content description is [description], as a screen reader finds them. */
    fun described(root: View, description: String): List<View> =
        ArrayList<View>().also { root.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }

    /** The screen MainActivity shows in its fragment container. */
    fun shown(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /** The root view of the dialog shown last. */
    fun dialog(): View = ShadowDialog.getLatestDialog()!!.window!!.decorView

    /** Every visible view under [root] whose text, or an EditText's hint, contains [text]. */
    fun findAll(root: View, text: String): List<View> {
        if (root.visibility != View.VISIBLE) return emptyList()
        val own = root is TextView && (root.text.contains(text) || (root is EditText && root.hint?.contains(text) == true))
        val children = (root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it), text) } }
        return (if (own) listOf(root) else emptyList()) + children.orEmpty()
    }

    fun find(root: View, text: String): View = findAll(root, text).firstOrNull() ?: throw AssertionError("No view shows \"$text\"")

    /** Taps the view showing [text], or the nearest clickable view around it. */
    fun tap(root: View, text: String) {
        var view: View? = find(root, text)
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
