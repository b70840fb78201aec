/*
 * On a true emission it closes the removal dialog if one is open, shows a short confirmation toast
 * and resets the success flag in the view model; false does nothing.
 */
package com.zentalix.blizzard.ui.supplies

import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

internal class RemovalSuccessCollector<T>(
    private val fragment: SuppliesFragment,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        val success = value as Boolean
        if (!success) return
        fragment.removalDialog?.dismiss()
        Toast.makeText(fragment.requireContext(), "Removal saved", Toast.LENGTH_SHORT).show()
        fragment.viewModel.clearRemovalSuccess()
    }
}
