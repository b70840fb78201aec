/*
 * Puts off the removal dialog's setup until the dialog is shown. It forwards the dialog, its
 * inputs, the fragment, date format, supply and both adapter Refs to handleRemovalDialogShow,
 * together with the DialogInterface that was shown.
 */
package com.zentalix.blizzard.ui.supplies

import android.content.DialogInterface
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog

import com.zentalix.blizzard.data.model.Supply

import java.text.SimpleDateFormat

import kotlin.jvm.internal.Ref

class DialogShowListener(
    private val dialog: AlertDialog,
    private val bucketSizeSpinner: Spinner,
    private val bucketCountInput: EditText,
    private val userSpinner: Spinner,
    private val fragment: SuppliesFragment,
    private val dateFormat: SimpleDateFormat,
    private val bucketSizeAdapter: Ref.ObjectRef<ArrayAdapter<String>?>,
    private val supply: Supply,
    private val userAdapter: Ref.ObjectRef<ArrayAdapter<String>?>,
    private val notesInput: EditText,
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        // The Refs are passed rather than their adapters, so an adapter set by a collector after
        // this listener was built can still be read at show time.
        handleRemovalDialogShow(
            dialog,
            bucketSizeSpinner,
            bucketCountInput,
            userSpinner,
            fragment,
            dateFormat,
            bucketSizeAdapter,
            supply,
            userAdapter,
            notesInput,
            di,
        )
    }
}
