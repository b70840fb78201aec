/*
 * Handles a click in the removal dialog. It passes the bucket size and count inputs, user spinner,
 * notes, supply, date format and both adapter Refs to handleRemovalDialogClick along with the
 * clicked view. It holds the same state as DialogShowListener but not the dialog.
 */
package com.zentalix.blizzard.ui.supplies

import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

import com.zentalix.blizzard.data.model.Supply

import java.text.SimpleDateFormat

import kotlin.jvm.internal.Ref

class RemovalDialogClickListener(
    private val bucketSizeSpinner: Spinner,
    private val bucketCountInput: EditText,
    private val userSpinner: Spinner,
    private val fragment: SuppliesFragment,
    private val dateFormat: SimpleDateFormat,
    private val bucketSizeAdapter: Ref.ObjectRef<ArrayAdapter<String>?>,
    private val supply: Supply,
    private val userAdapter: Ref.ObjectRef<ArrayAdapter<String>?>,
    private val notesInput: EditText,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // No dialog reference is held here; the clicked view is the only thing identifying where
        // the click came from.
        handleRemovalDialogClick(
            bucketSizeSpinner,
            bucketCountInput,
            userSpinner,
            fragment,
            dateFormat,
            bucketSizeAdapter,
            supply,
            userAdapter,
            notesInput,
            view,
        )
    }
}
