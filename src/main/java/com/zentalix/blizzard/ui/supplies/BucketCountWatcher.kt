/*
 * Recomputes the tons label whenever the bucket count text changes, handing the spinner, input,
 * fragment and label it holds to updateCalculatedTons; the before and after callbacks do nothing.
 */
package com.zentalix.blizzard.ui.supplies

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

class BucketCountWatcher internal constructor(
    private val bucketSizeSpinner: Spinner,
    private val bucketCountInput: EditText,
    private val fragment: SuppliesFragment,
    private val tonsLabel: TextView,
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int,
    ) {
        // onTextChanged runs after the new characters are in place, so the input passed on already
        // holds the edited text.
        updateCalculatedTons(bucketSizeSpinner, bucketCountInput, fragment, tonsLabel)
    }

    override fun afterTextChanged(s: Editable) = Unit
}
