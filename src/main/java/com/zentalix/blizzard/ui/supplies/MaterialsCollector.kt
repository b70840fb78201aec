/*
 * Hands each emitted list of material names to the fragment, which rebuilds its material chips
 * from it.
 */
package com.zentalix.blizzard.ui.supplies

import kotlinx.coroutines.flow.FlowCollector

internal class MaterialsCollector<T>(
    private val fragment: SuppliesFragment,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        fragment.rebuildMaterialChips(value as List<String>)
    }
}
