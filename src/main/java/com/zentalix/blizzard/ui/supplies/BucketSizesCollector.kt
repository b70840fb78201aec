/*
 * Turns each emitted list of bucket sizes into spinner entries. It builds an ArrayAdapter of
 * BrandUi labels, stores it in the shared Ref so other code holding that Ref reads the current
 * adapter, and attaches it to the spinner.
 */
package com.zentalix.blizzard.ui.supplies

import android.widget.ArrayAdapter
import android.widget.Spinner

import com.zentalix.blizzard.data.model.SupplyBucketSize
import com.zentalix.blizzard.util.BrandUi

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class BucketSizesCollector<T>(
    private val bucketSizeAdapter: Ref.ObjectRef<ArrayAdapter<String>?>,
    private val fragment: SuppliesFragment,
    private val bucketSizeSpinner: Spinner,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // A value that is not a List throws ClassCastException here.
        val sizes = value as List<SupplyBucketSize>
        // An empty list keeps the previous adapter and selection in place.
        if (sizes.isEmpty()) return
        bucketSizeAdapter.element =
            ArrayAdapter(
                fragment.requireContext(),
                android.R.layout.simple_spinner_item,
                sizes.map { BrandUi.quantityPerContainerLabel(it.bucketSize, it.tonsPerBucket) },
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        bucketSizeSpinner.adapter = bucketSizeAdapter.element
    }
}
