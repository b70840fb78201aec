/*
 * Recomputes the tons label when a bucket size is picked, passing updateCalculatedTons the same
 * views and fragment that BucketCountWatcher passes, so a new size or a new count both refresh the
 * total.
 */
package com.zentalix.blizzard.ui.supplies

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

class BucketSizeSelectionListener internal constructor(
    private val bucketSizeSpinner: Spinner,
    private val bucketCountInput: EditText,
    private val fragment: SuppliesFragment,
    private val tonsLabel: TextView,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long,
    ) {
        updateCalculatedTons(bucketSizeSpinner, bucketCountInput, fragment, tonsLabel)
    }

    /**
     * Clearing the selection leaves the label as it was.
     */
    override fun onNothingSelected(parent: AdapterView<*>) = Unit
}
