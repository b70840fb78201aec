package com.zentalix.blizzard.ui.supplies

import android.content.DialogInterface
import android.view.View

import kotlinx.coroutines.flow.FlowCollector

internal class LoadingCollector<T>(
    private val fragment: SuppliesFragment,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-Boolean value throws ClassCastException here.
        val isLoading = value as Boolean
        // Only show the full-screen progress bar on first load (empty list).
        fragment.progressBar.visibility =
            if (isLoading && fragment.suppliesAdapter.itemCount == 0) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // While loading, both buttons are disabled and cancelling is blocked, so the removal
        // dialog can't be resubmitted or closed.
        fragment.removalDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = !isLoading
        fragment.removalDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.isEnabled = !isLoading
        fragment.removalDialog?.setCancelable(!isLoading)

        // Only the end of a load clears the refresh indicator; starting a load never sets it.
        if (!isLoading) {
            // swipeRefresh is lateinit and may not be set up yet; skip it in that case
            try {
                fragment.swipeRefresh.isRefreshing = false
            } catch (e: UninitializedPropertyAccessException) {
            }
        }
    }
}
