/*
 * Builds and shows a scrolling checkbox dialog for picking a set of route names, with an extra box
 * that stands for no filter. Choices go into a working copy of the initial selection and are
 * handed to onRoutesSelected only when Apply is pressed; Cancel discards them. The "All routes"
 * box is kept checked exactly when the working set is empty. A shared isUpdating flag stops
 * programmatic check changes from re-entering the listeners.
 */
package com.zentalix.blizzard.ui.common

import android.content.Context
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zentalix.blizzard.data.model.Route
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Multi-select dialog for routes.
 */
class RouteMultiSelectDialog(
    private val context: Context,
    private val routes: List<Route>,
    private val selectedRoutes: Set<String>,
    private val onRoutesSelected: (Set<String>) -> Unit
) {
    fun show() {
        // Working copy, so toggling boxes never changes selectedRoutes itself.
        val tempSelectedRoutes = selectedRoutes.toMutableSet()
        // Set to true around programmatic isChecked changes, because setting isChecked fires that
        // box's change listener too.
        var isUpdating = false
        
        // Store checkbox references for updates
        val routeCheckBoxes = mutableMapOf<String, CheckBox>()
        lateinit var allRoutesCheckBox: CheckBox
        
        // Create a custom view for the dialog with scrolling
        val scrollView = ScrollView(context)
        scrollView.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        
        // Set max height for scrollable list (60% of screen height or 400dp, whichever is smaller)
        val maxHeight = (context.resources.displayMetrics.heightPixels * 0.6f).toInt()
        val maxHeightInPx = (400 * context.resources.displayMetrics.density).toInt()
        // Example: a 1600 px tall screen at density 2.75 gives 960 px versus 1100 px, so the list
        // is capped at 960 px.
        scrollView.layoutParams.height = minOf(maxHeight, maxHeightInPx)
        
        val routeLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, not dp.
            setPadding(32, 16, 32, 16)
        }
        
        // "All Routes" checkbox
        allRoutesCheckBox = CheckBox(context).apply {
            text = "All routes (no filter)"
            isChecked = tempSelectedRoutes.isEmpty()
            setOnCheckedChangeListener { _, isChecked ->
                if (!isUpdating) {
                    isUpdating = true
                    // Checking All empties the set and unchecks every route box. Those route
                    // listeners see isUpdating as true, so they leave the set alone.
                    if (isChecked) {
                        tempSelectedRoutes.clear()
                        routeCheckBoxes.values.forEach { it.isChecked = false }
                    }
                    // Re-syncs the All box with the set. Unchecking All while nothing is selected
                    // re-checks it at once, since an empty set still means no filter. The listener
                    // call this triggers is skipped by isUpdating.
                    this.isChecked = tempSelectedRoutes.isEmpty()
                    isUpdating = false
                }
            }
        }
        routeLayout.addView(allRoutesCheckBox)
        
        // Individual route checkboxes
        routes.forEach { route ->
            val checkBox = CheckBox(context).apply {
                text = route.routeName
                isChecked = tempSelectedRoutes.contains(route.routeName)
                setOnCheckedChangeListener { _, isChecked ->
                    if (!isUpdating) {
                        val routeName = route.routeName
                        if (isChecked) {
                            tempSelectedRoutes.add(routeName)
                        } else {
                            tempSelectedRoutes.remove(routeName)
                        }
                        isUpdating = true
                        // Example: unchecking the last selected route empties the set and checks
                        // All, while checking any route unchecks All.
                        allRoutesCheckBox.isChecked = tempSelectedRoutes.isEmpty()
                        isUpdating = false
                    }
                }
            }
            // Keyed by route name so the All listener can reach every route box.
            routeCheckBoxes[route.routeName] = checkBox
            routeLayout.addView(checkBox)
        }
        
        scrollView.addView(routeLayout)
        
        MaterialAlertDialogBuilder(context)
            .setTitle("Select Routes")
            .setView(scrollView)
            .setPositiveButton("Apply") { _, _ ->
                onRoutesSelected(tempSelectedRoutes)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
