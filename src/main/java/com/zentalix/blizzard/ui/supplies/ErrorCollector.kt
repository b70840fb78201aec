/*
 * Shows each non-null error message as a long toast and then clears the error in the view model; a
 * null emission is ignored.
 */
package com.zentalix.blizzard.ui.supplies

import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

internal class ErrorCollector<T>(
    private val fragment: SuppliesFragment,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        (value as String?)?.let { msg ->
            Toast.makeText(fragment.requireContext(), msg, Toast.LENGTH_LONG).show()
            fragment.viewModel.clearError()
        }
    }
}
