package com.zentalix.blizzard

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The README's start, not a test: the stand-in server, then the app as its host starts it
 * (Robolectric launches the manifest's launcher activity), then what the first screen shows.
 *     mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        setOnline(true)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        waitUntil { true }
        println("Stand-in server at ${server.baseUrl()}; the app opened ${screen.simpleName}, which shows:")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when {
            view is EditText -> println("  [${view.hint ?: "field"}: ${view.text}]")
            view is TextView && view.text.isNotBlank() -> println("  ${view.text}")
            view is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
