/*
 * Shows the supplies list and the form for logging a removal from one supply, with the whole view
 * tree built in code rather than inflated. onCreateView builds a material chip bar, a progress
 * bar, a pull-to-refresh list and an empty message. onViewCreated collects the view model's flows
 * into those views for as long as the view lives. Tapping a supply opens a dialog whose size and
 * user spinners are filled by collectors that run only while the dialog is open. Its positive
 * button runs submitRemoval, which checks the form before calling logRemoval, while the top-level
 * updateCalculatedTons keeps the quantity label in step with the chosen size and count.
 */
package com.zentalix.blizzard.ui.supplies

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zentalix.blizzard.data.model.Supply
import com.zentalix.blizzard.util.BrandUi
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

@AndroidEntryPoint(Fragment::class)
class SuppliesFragment : Hilt_SuppliesFragment() {

    /**
     * Internal so the top-level updateCalculatedTons, which lives outside the class, can read
     * bucketSizes and call calculateTons.
     */
    internal val viewModel: SuppliesViewModel by viewModels()

    private lateinit var recyclerView: RecyclerView
    /**
     * These lateinit views are assigned only in onCreateView, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var swipeRefresh: SwipeRefreshLayout
    internal lateinit var progressBar: ProgressBar
    private lateinit var emptyState: LinearLayout
    internal lateinit var suppliesAdapter: SuppliesAdapter

    /**
     * Nullable so rebuildMaterialChips can return early when the view has not been built yet.
     */
    private var chipGroup: ChipGroup? = null
    /**
     * Null means no material filter, shown by the All chip; otherwise it holds the untrimmed
     * material string sent to loadSupplies. It outlives chip rebuilds, which is how rebuilt chips
     * know which one to check.
     */
    private var currentFilter: String? = null

    /**
     * Holds the open removal dialog so onDestroyView can dismiss it; the dialog's dismiss listener
     * resets it to null.
     */
    internal var removalDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Children are stacked in this order: chip bar, progress bar, refresh list, empty message.
        val root = LinearLayout(requireContext()).apply {
            orientation    = LinearLayout.VERTICAL
            layoutParams   = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        // ── Filter chip bar ──────────────────────────────────────────────
        chipGroup = ChipGroup(requireContext()).apply {
            // setPadding takes raw pixels, so this spacing does not scale with screen density.
            setPadding(16, 16, 16, 8)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            // Single selection plus required selection means exactly one chip stays checked, and
            // tapping the checked chip does not uncheck it.
            isSingleSelection = true
            isSelectionRequired = true
        }
        root.addView(chipGroup!!)

        progressBar = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also {
                it.gravity = Gravity.CENTER
                it.setMargins(0, 20, 0, 0)
            }
            visibility = View.GONE
        }
        root.addView(progressBar)

        swipeRefresh = SwipeRefreshLayout(requireContext()).apply {
            // A height of 0 with weight 1 gives the list whatever height is left after the chip
            // bar and progress bar. Pull-to-refresh reloads with currentFilter, so the active
            // material filter is kept.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0).also { it.weight = 1f }
            setOnRefreshListener { viewModel.loadSupplies(currentFilter) }
        }

        recyclerView = RecyclerView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setPadding(16, 8, 16, 16)
            layoutManager = LinearLayoutManager(requireContext())
        }
        swipeRefresh.addView(recyclerView)
        root.addView(swipeRefresh)

        // ── Empty state ──────────────────────────────────────────────────
        emptyState = LinearLayout(requireContext()).apply {
            orientation  = LinearLayout.VERTICAL
            gravity      = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setPadding(32, 32, 32, 32)
            visibility   = View.GONE
        }
        emptyState.addView(TextView(requireContext()).apply {
            text       = "No supplies found"
            textSize   = 16f
            gravity    = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        })
        root.addView(emptyState)

        // Each row tap opens the removal form for that row's supply.
        suppliesAdapter = SuppliesAdapter { showLogRemovalDialog(it) }
        recyclerView.adapter = suppliesAdapter

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Launching in the view lifecycle scope stops collection when the view is destroyed, even
        // if the fragment itself is kept.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.materials.collect { materials -> rebuildMaterialChips(materials) }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.supplies.collect { supplies ->
                suppliesAdapter.submitList(supplies)
                // The empty state is held back while loading, so an empty list during a load does
                // not flash "No supplies found".
                updateEmptyState(supplies.isEmpty() && !viewModel.isLoading.value)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Also disables the removal dialog's buttons while a removal is being logged.
            viewModel.isLoading.collect(LoadingCollector(this@SuppliesFragment))
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // A null value means no error; clearing it after the toast keeps one message from
            // being shown twice.
            viewModel.error.collect { msg ->
                msg?.let {
                    Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
                    viewModel.clearError()
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Closes the removal dialog once the removal is saved.
            viewModel.removalSuccess.collect(RemovalSuccessCollector(this@SuppliesFragment))
        }
    }

    /**
     * The message and the list are always shown as opposites.
     */
    internal fun updateEmptyState(isEmpty: Boolean) {
        emptyState.visibility    = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView.visibility  = if (isEmpty) View.GONE   else View.VISIBLE
    }

    /**
     * Removes every chip and builds them again on each emission, so each click listener captures
     * its own material and the checked state is recomputed from currentFilter. Example: with
     * currentFilter "salt" and materials ["Salt", "sand"], the "Salt" chip comes up checked
     * because the match ignores case.
     */
    internal fun rebuildMaterialChips(materials: List<String>) {
        val cg = chipGroup ?: return
        cg.removeAllViews()

        // "All" chip is always first
        cg.addView(Chip(requireContext()).apply {
            text         = "All"
            isCheckable  = true
            isChecked    = currentFilter == null
            setOnClickListener {
                // Tapping All while it is already active does not trigger a reload.
                if (currentFilter != null) {
                    currentFilter = null
                    viewModel.loadSupplies()
                }
            }
        })

        materials.forEach { material ->
            cg.addView(Chip(requireContext()).apply {
                // Trimming and title-casing change the label only; the raw string is still what
                // gets stored and sent. Example: " sand" is labelled "Sand" but filters by "
                // sand".
                text        = material.trim().replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
                }
                isCheckable = true
                isChecked   = currentFilter.equals(material, ignoreCase = true)
                setOnClickListener {
                    // The match ignores case, so tapping the chip for the active material does
                    // nothing.
                    if (!currentFilter.equals(material, ignoreCase = true)) {
                        currentFilter = material
                        viewModel.loadSupplies(material)
                    }
                }
            })
        }

        // Keep "All" chip in sync
        if (currentFilter == null) cg.getChildAt(0)?.let {
            (it as Chip).isChecked = true
        }
    }

    /**
     * Builds the removal form in code, with the date set to today and the time left unset. The
     * picker callbacks write into local variables, and the positive button reads those variables
     * when it is tapped, so it always submits the latest picks.
     */
    private fun showLogRemovalDialog(supply: Supply) {
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 24, 32, 24)
        }

        val datePickerButton = MaterialButton(requireContext()).apply {
            text = "Select Date"
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, 0, 0, 16)
            }
        }
        layout.addView(datePickerButton)

        // Shared by both pickers. Picking a date changes only its date fields, so a reopened date
        // picker starts from the last pick, and the time picker starts from the hour and minute at
        // which the form was opened.
        val calendar = Calendar.getInstance()
        // A captured var, so the picker callback's change is seen by the positive-button handler.
        var selectedDate = calendar.time

        datePickerButton.setOnClickListener {
            DatePickerDialog(
                requireContext(),
                { _, year, month, day ->
                    calendar.set(year, month, day)
                    selectedDate = calendar.time
                    // Locale.US keeps the digits ASCII whatever the device locale is, and month
                    // and day are zero-padded.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    datePickerButton.text = "Date: ${dateFormat.format(selectedDate)}"
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        // Optional time
        val timePickerButton = MaterialButton(requireContext()).apply {
            text = "Select Time (Optional)"
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, 0, 0, 16)
            }
        }
        layout.addView(timePickerButton)
        
        // Stays null unless a time is picked, and is then submitted as null.
        var selectedTime: String? = null
        timePickerButton.setOnClickListener {
            android.app.TimePickerDialog(
                requireContext(),
                { _, hourOfDay, minute ->
                    selectedTime = String.format("%02d:%02d", hourOfDay, minute)
                    timePickerButton.text = "Time: $selectedTime"
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false
            ).show()
        }

        // Container size: dynamic spinner
        layout.addView(TextView(requireContext()).apply {
            text = BrandUi.containerSizeLabel()
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, 0, 0, 8)
            }
        })
        // submitRemoval and updateCalculatedTons map this spinner's position straight onto
        // viewModel.bucketSizes.value, so the adapter's items must stay in that list's order.
        val bucketSizeSpinner = Spinner(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, 0, 0, 16)
            }
        }
        layout.addView(bucketSizeSpinner)

        // Container count
        layout.addView(TextView(requireContext()).apply {
            text = BrandUi.containerCountLabel()
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, 0, 0, 8)
            }
        })
        val bucketCountInput = EditText(requireContext()).apply {
            hint = BrandUi.containerCountHint()
            // The decimal flag allows fractional counts such as 2.5.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, 0, 0, 16)
            }
        }
        layout.addView(bucketCountInput)

        // Calculated quantity display
        val tonsLabel = TextView(requireContext()).apply {
            // Starts at zero until a size and a positive count are both present.
            text = BrandUi.calculatedQuantityLabel(0.0)
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, 0, 0, 16)
            }
        }
        layout.addView(tonsLabel)

        layout.addView(TextView(requireContext()).apply {
            text = "User *"
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, 0, 0, 8)
            }
        })

        // User selection spinner
        val userSpinner = Spinner(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, 0, 0, 16)
            }
        }
        layout.addView(userSpinner)

        layout.addView(TextView(requireContext()).apply {
            text = "Notes (Optional)"
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(0, 0, 0, 8)
            }
        })
        val notesInput = EditText(requireContext()).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            hint = "Enter notes"
            minLines = 3
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        layout.addView(notesInput)

        // Mutable holders for each spinner's adapter, handed to the collectors below.
        val bucketSizeAdapter = Ref.ObjectRef<ArrayAdapter<String>?>()
        val userAdapter = Ref.ObjectRef<ArrayAdapter<String>?>()
        
        // Collect bucket sizes (labelled with what each holds) and active users (the signed-in
        // user preselected)
        val bucketSizeJob = viewLifecycleOwner.lifecycleScope.launch {
            viewModel.bucketSizes.collect(BucketSizesCollector(bucketSizeAdapter, this@SuppliesFragment, bucketSizeSpinner))
        }
        
        val userJob = viewLifecycleOwner.lifecycleScope.launch {
            viewModel.activeUsers.collect(UsersCollector(userAdapter, this@SuppliesFragment, userSpinner))
        }
        
        // Update calculated tons when bucket size or count changes
        bucketSizeSpinner.onItemSelectedListener =
            BucketSizeSelectionListener(bucketSizeSpinner, bucketCountInput, this, tonsLabel)
        bucketCountInput.addTextChangedListener(BucketCountWatcher(bucketSizeSpinner, bucketCountInput, this, tonsLabel))

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Shows today's date before any date is picked, because selectedDate starts as the
        // calendar's current time.
        datePickerButton.text = "Date: ${dateFormat.format(selectedDate)}"

        val scrollView = ScrollView(requireContext()).apply { addView(layout) }

        // The positive button gets a null listener here and a real one once the dialog is shown.
        // The default handler would close the dialog on every tap, whereas the replacement leaves
        // it open when validation fails. The buttons can only be looked up once the dialog is
        // showing.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Log removal · ${supply.locationName}")
            .setView(scrollView)
            .setPositiveButton("Log removal", null)
            .setNegativeButton("Cancel", null)
            .create()

        removalDialog = dialog

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                submitRemoval(
                    supply, dateFormat.format(selectedDate), selectedTime,
                    bucketSizeSpinner, bucketCountInput, userSpinner, notesInput
                )
            }
        }

        // Runs on every kind of dismissal, including the one from onDestroyView, so both collector
        // jobs always end with the dialog.
        dialog.setOnDismissListener {
            bucketSizeJob.cancel()
            userJob.cancel()
            removalDialog = null
        }

        dialog.show()
    }

    /** Checks the removal form and, when it is complete, logs the removal. */
    internal fun submitRemoval(
        supply: Supply,
        removalDate: String,
        removalTime: String?,
        bucketSizeSpinner: Spinner,
        bucketCountInput: EditText,
        userSpinner: Spinner,
        notesInput: EditText
    ) {
        // A spinner with no items reports -1 here.
        val selectedBucketSizeIndex = bucketSizeSpinner.selectedItemPosition
        // Empty or unparseable text becomes 0.0, which the positivity check then rejects. Example:
        // "abc" gives 0.0, and "1e400" parses to Infinity, which is also rejected.
        val bucketCount = bucketCountInput.text.toString().toDoubleOrNull() ?: 0.0
        val selectedUserIndex = userSpinner.selectedItemPosition

        if (selectedBucketSizeIndex < 0 || bucketCount.isInfinite() || bucketCount.isNaN() || bucketCount <= 0.0 || selectedUserIndex < 0) {
            bucketCountInput.error = "Enter a positive quantity and select a size and operator"
            return
        }

        val bucketSizes = viewModel.bucketSizes.value
        val activeUsers = viewModel.activeUsers.value
        
        // The flows may have emitted shorter lists than the ones the spinners were filled from, so
        // a non-negative position can still be out of range.
        if (selectedBucketSizeIndex >= bucketSizes.size || selectedUserIndex >= activeUsers.size) {
            Toast.makeText(requireContext(), "Invalid selection", Toast.LENGTH_SHORT).show()
            return
        }

        val selectedBucketSize = bucketSizes[selectedBucketSizeIndex]
        val selectedUser = activeUsers[selectedUserIndex]

        viewModel.logRemoval(
            supplyId  = supply.id,
            removalDate = removalDate,
            removalTime = removalTime,
            bucketSizeId = selectedBucketSize.id,
            bucketCount = bucketCount,
            userId = selectedUser.id,
            notes = notesInput.text.toString().takeIf { it.isNotBlank() }
        )
    }

    override fun onDestroyView() {
        // Dismissing here fires the dismiss listener, which cancels the dialog's collector jobs
        // before the view goes away.
        removalDialog?.dismiss()
        removalDialog = null
        super.onDestroyView()
    }
}

/**
 * Recomputes the quantity label from the current spinner position and count text, reading
 * bucketSizes live from the view model. Any missing size, non-positive or unparseable count, or
 * out-of-range position shows 0.0. Example: position 1 and count "3" show
 * calculateTons(bucketSizes[1].id, 3.0).
 */
internal fun updateCalculatedTons(
    bucketSizeSpinner: Spinner,
    bucketCountInput: EditText,
    fragment: SuppliesFragment,
    tonsLabel: TextView
) {
    val selectedBucketSizeIndex = bucketSizeSpinner.selectedItemPosition
    val bucketCount = bucketCountInput.text.toString().toDoubleOrNull() ?: 0.0
    
    if (selectedBucketSizeIndex >= 0 && bucketCount > 0 && selectedBucketSizeIndex < fragment.viewModel.bucketSizes.value.size) {
        val selectedBucketSize = fragment.viewModel.bucketSizes.value[selectedBucketSizeIndex]
        val calculatedTons = fragment.viewModel.calculateTons(selectedBucketSize.id, bucketCount)
        tonsLabel.text = BrandUi.calculatedQuantityLabel(calculatedTons)
    } else {
        tonsLabel.text = BrandUi.calculatedQuantityLabel(0.0)
    }
}
