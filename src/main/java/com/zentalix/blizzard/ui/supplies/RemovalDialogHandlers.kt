/*
 * Holds the bodies of the removal dialog's listeners. The show handler wires the Log button once
 * the dialog exists. The click handler passes the form views to SuppliesFragment.submitRemoval,
 * which reads the inputs itself.
 */
package com.zentalix.blizzard.ui.supplies

import android.content.DialogInterface
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.zentalix.blizzard.data.model.Supply
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref

/** What DialogShowListener runs: the Log button gets a RemovalDialogClickListener. */
internal fun handleRemovalDialogShow(
    dialog: AlertDialog,
    bucketSizeSpinner: Spinner,
    bucketCountInput: EditText,
    userSpinner: Spinner,
    fragment: SuppliesFragment,
    dateFormat: SimpleDateFormat,
    bucketSizeAdapter: Ref.ObjectRef<ArrayAdapter<String>?>,
    supply: Supply,
    userAdapter: Ref.ObjectRef<ArrayAdapter<String>?>,
    notesInput: EditText,
    di: DialogInterface,
) {
    // The listener is set on the button after the dialog is shown, which replaces the builder's
    // default handler. As a result, a click no longer dismisses the dialog by itself.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
        RemovalDialogClickListener(
            bucketSizeSpinner, bucketCountInput, userSpinner, fragment, dateFormat,
            bucketSizeAdapter, supply, userAdapter, notesInput,
        )
    )
}

/** What RemovalDialogClickListener runs: the removal is logged for today, with no time. */
internal fun handleRemovalDialogClick(
    bucketSizeSpinner: Spinner,
    bucketCountInput: EditText,
    userSpinner: Spinner,
    fragment: SuppliesFragment,
    dateFormat: SimpleDateFormat,
    bucketSizeAdapter: Ref.ObjectRef<ArrayAdapter<String>?>,
    supply: Supply,
    userAdapter: Ref.ObjectRef<ArrayAdapter<String>?>,
    notesInput: EditText,
    view: View,
) {
    // dateFormat.format(Date()) takes the current device date in the formatter's own pattern and
    // time zone.
    fragment.submitRemoval(
        supply, dateFormat.format(Date()), null, bucketSizeSpinner, bucketCountInput, userSpinner, notesInput
    )
}
