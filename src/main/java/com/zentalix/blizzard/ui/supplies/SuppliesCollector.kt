/*
 * Pushes each emitted supply list into the list adapter and tells the fragment to show its empty
 * state exactly when the list has no items.
 */
package com.zentalix.blizzard.ui.supplies

import com.zentalix.blizzard.data.model.Supply

import kotlinx.coroutines.flow.FlowCollector

internal class SuppliesCollector<T>(
    private val fragment: SuppliesFragment,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        val supplies = value as List<Supply>
        fragment.suppliesAdapter.submitList(supplies)
        fragment.updateEmptyState(supplies.isEmpty())
    }
}
