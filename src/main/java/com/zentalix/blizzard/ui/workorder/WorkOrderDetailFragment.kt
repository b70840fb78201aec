/*
 * Shows one work order as a screen built entirely in code and lets the worker run it: start,
 * pause, resume, cancel or complete the work, pick services, enter notes and attach photos.
 * onCreate asks WorkOrderDetailViewModel to load the job. onCreateView builds the fixed shell and
 * the views that persist for its lifetime, then setupObservers ties each LiveData to those views.
 * Every job or client emission calls displayJob, which clears contentLayout and rebuilds all
 * cards, moving the persistent timer, buttons and photo grid into the new tree. User actions go to
 * the view model and observers push its state back into views, while a main-thread Handler asks it
 * to update elapsed time once a second for as long as the view exists.
 */
package com.zentalix.blizzard.ui.workorder

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.Service
import com.zentalix.blizzard.util.BrandUi
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint
import java.io.File

/**
 * Hilt generates the Hilt_WorkOrderDetailFragment base class that this fragment extends, which
 * sets up injection for it.
 */
@AndroidEntryPoint(Fragment::class)
class WorkOrderDetailFragment : Hilt_WorkOrderDetailFragment() {
    /**
     * Tied to the fragment rather than its view, so loaded data, timer state, selections and
     * photos persist while onCreateView and onDestroyView rebuild the views.
     */
    private val viewModel: WorkOrderDetailViewModel by viewModels()
    private lateinit var scrollView: ScrollView
    private lateinit var contentLayout: LinearLayout
    private lateinit var progressBar: ProgressBar
    /**
     * This view and the three buttons below are created once per view in onCreateView. displayJob
     * detaches and reattaches them on each rebuild, so their text, visibility and listeners carry
     * over.
     */
    private lateinit var timerText: TextView
    private lateinit var startPauseButton: MaterialButton
    private lateinit var cancelButton: MaterialButton
    private lateinit var completeButton: MaterialButton
    /**
     * Replaced by a new, empty field on every displayJob call; each edit to it is sent to
     * setNotes.
     */
    private lateinit var notesEditText: EditText
    private lateinit var imagesRecyclerView: RecyclerView
    private lateinit var imagesAdapter: WorkOrderImageAdapter
    /**
     * Reassigned on every displayJob call and never set before the first one, which is why the
     * selectedServices observer and setServiceControlsEnabled check isInitialized before using it.
     */
    private lateinit var servicesLayout: LinearLayout
    /** Cached so the job can be re-rendered when the client loads. */
    private var currentJob: com.zentalix.blizzard.data.model.Job? = null
    /**
     * Written by the client observer and read by displayJob for the customer name and the Customer
     * Notes card.
     */
    private var currentClient: Client? = null

    /**
     * Set in takePhoto before the camera launches; the result callback only checks that it is not
     * null.
     */
    private var currentImageUri: Uri? = null
    /** The file behind currentImageUri, whose path is what the upload step reads. */
    private var currentImageFile: File? = null
    /**
     * Bound to the main looper, so the timer runnable runs on the UI thread; onDestroyView drops
     * anything still queued.
     */
    private val timerHandler = Handler(Looper.getMainLooper())

    /**
     * Registered while the fragment is being constructed, because the Activity Result API requires
     * registration before the fragment starts. The callback receives only a success flag, so the
     * target file has to be remembered in fields.
     */
    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && currentImageUri != null) {
            // Adds the path of the file the camera was asked to write to. A false result adds
            // nothing.
            val imagePath = currentImageFile?.absolutePath ?: ""
            viewModel.addImage(imagePath)
            // Redraws the whole grid right after the view model receives the new path.
            imagesAdapter.notifyDataSetChanged()
        }
    }

    /**
     * GetContent returns a content Uri, or null when the user backs out, in which case nothing
     * happens.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        // Copy the picked image into app-private cache and store that path
        // instead of the picker Uri.
        uri?.let { picked ->
            val localPath = copyUriToCache(picked)
            // A null path means the copy failed or produced an empty file, so the user gets a
            // toast instead of a broken tile.
            if (localPath != null) {
                viewModel.addImage(localPath)
                imagesAdapter.notifyDataSetChanged()
            } else {
                Toast.makeText(requireContext(), "Couldn't read that photo. Try taking a new one.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Copies a content URI into cacheDir and returns the file path, or null. */
    private fun copyUriToCache(uri: Uri): String? {
        // Reads the picked content through the ContentResolver into a new file in cacheDir, named
        // from the current time in milliseconds.
        return try {
            val outFile = File(requireContext().cacheDir, "gallery_${System.currentTimeMillis()}.jpg")
            // If openInputStream returns null, the function returns null at once; the use blocks
            // close both streams even when copyTo throws.
            requireContext().contentResolver.openInputStream(uri)?.use { input ->
                outFile.outputStream().use { output -> input.copyTo(output) }
            } ?: return null
            // An empty copy is deleted and treated as a failure, so zero-byte files never reach
            // the image list.
            if (outFile.length() == 0L) { outFile.delete(); null } else outFile.absolutePath
        } catch (e: Exception) {
            // Any exception from the resolver or the file write, such as a SecurityException or
            // FileNotFoundException, is logged and turned into null for the caller.
            Log.e("WorkOrderDetail", "Failed to copy gallery image", e)
            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null arguments and a missing key both become 0, because getInt returns 0 for an absent
        // key. Only a positive id triggers loadJob; otherwise nothing is ever drawn into the
        // content area.
        val jobId = arguments?.getInt("job_id") ?: 0
        if (jobId > 0) {
            // Called in onCreate rather than onCreateView, so rebuilding the view does not reload
            // the job; observers attached later still receive the last loaded value.
            viewModel.loadJob(jobId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Root layout: progress bar above a scrolling content area
        val rootLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        
        // Progress bar
        progressBar = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
                setMargins(0, 20, 0, 0)
            }
            // Hidden until isLoading reports true.
            visibility = View.GONE
        }
        rootLayout.addView(progressBar)
        
        // Scroll view
        scrollView = ScrollView(requireContext()).apply {
            // Height 0 with weight 1 makes the scroll area take all the height left below the
            // progress bar.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }
        contentLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // Padding and margins on this screen are plain pixels, not density-scaled; only the
            // stepper widths are converted from dp.
            setPadding(16, 16, 16, 16)
        }
        scrollView.addView(contentLayout)
        rootLayout.addView(scrollView)

        // Timer display
        timerText = TextView(requireContext()).apply {
            textSize = 24f
            gravity = Gravity.CENTER
            // Not added to any layout here; displayJob places it in the content, and it stays
            // hidden until work starts.
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 16, 0, 16)
            }
        }
        
        // Create buttons
        startPauseButton = MaterialButton(requireContext()).apply {
            text = "Start Work"
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(8, 0, 8, 0)
            }
            // One button drives the whole timer cycle. The first press starts work and reveals the
            // timer, Cancel and Complete; later presses switch between pause and resume according
            // to isPaused.
            setOnClickListener {
                if (viewModel.isWorkStarted.value == true) {
                    if (viewModel.isPaused.value == true) {
                        viewModel.resumeWork()
                    } else {
                        viewModel.pauseWork()
                    }
                } else {
                    viewModel.startWork()
                    // The views are shown directly here on start; the isWorkStarted observer only
                    // ever hides them, when work is not started.
                    timerText.visibility = View.VISIBLE
                    cancelButton.visibility = View.VISIBLE
                    completeButton.visibility = View.VISIBLE
                }
            }
        }
        
        cancelButton = MaterialButton(requireContext()).apply {
            text = "Cancel"
            // Hidden until work starts. A tap opens a confirmation dialog rather than cancelling
            // at once.
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(8, 0, 8, 0)
            }
            setOnClickListener { showCancelDialog() }
        }
        
        completeButton = MaterialButton(requireContext()).apply {
            text = "Complete"
            // Also hidden until start; whether it is enabled follows whether any photos are in the
            // uploaded list.
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                setMargins(8, 0, 8, 0)
            }
            // completeWork reports through saveResult, whose observer shows the outcome and leaves
            // the screen on success.
            setOnClickListener { viewModel.completeWork() }
        }
        
        // Create images RecyclerView
        imagesRecyclerView = RecyclerView(requireContext()).apply {
            // Three photo tiles per row.
            layoutManager = GridLayoutManager(requireContext(), 3)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // The adapter's delete callback removes the path from the view model and redraws the grid.
        imagesAdapter = WorkOrderImageAdapter { imagePath ->
            viewModel.removeImage(imagePath)
            imagesAdapter.notifyDataSetChanged()
        }
        imagesRecyclerView.adapter = imagesAdapter

        // Observe data and refresh UI
        setupObservers()
        // Observers are attached before the first displayJob can run, and a new one-second timer
        // loop starts with each view; onDestroyView stops it.
        startTimer()
        
        return rootLayout
    }

    /**
     * Connects each view-model LiveData to the views, scoped to viewLifecycleOwner so the
     * observers go away with the view. Values already loaded are delivered right away, and that
     * triggers the first displayJob.
     */
    private fun setupObservers() {
        viewModel.job.observe(viewLifecycleOwner) { job ->
            currentJob = job
            // A null job is still cached, but nothing is drawn for it.
            job?.let { displayJob(it) }
        }
        
        // The client may arrive before or after the job. Whichever comes second causes a rebuild
        // that has both, so the name and notes use the client's values.
        viewModel.client.observe(viewLifecycleOwner) { client ->
            currentClient = client
            // Re-display job if we have it
            currentJob?.let { displayJob(it) }
        }
        
        // When work is not started, resets the controls to their idle look and locks the service
        // controls. When started, labels the button from the current isPaused value and unlocks
        // them.
        viewModel.isWorkStarted.observe(viewLifecycleOwner) { isStarted ->
            if (!isStarted) {
                timerText.visibility = View.GONE
                startPauseButton.text = "Start Work"
                cancelButton.visibility = View.GONE
                completeButton.visibility = View.GONE
                setServiceControlsEnabled(false)
            } else {
                val isPaused = viewModel.isPaused.value == true
                startPauseButton.text = if (isPaused) "Resume" else "Pause"
                setServiceControlsEnabled(true)
            }
        }
        
        // Brings existing checkboxes in line with the selected set without rebuilding the card. In
        // checkbox mode each row is a LinearLayout whose first child is the CheckBox tagged with
        // its service id. In quantity mode the first child is a TextView, so the cast yields null
        // and nothing changes.
        viewModel.selectedServices.observe(viewLifecycleOwner) { selectedIds ->
            // Update checkboxes when selectedServices changes
            if (::servicesLayout.isInitialized) {
                val layout = servicesLayout
                for (i in 0 until layout.childCount) {
                    val child = layout.getChildAt(i)
                    val checkBox = when (child) {
                        is CheckBox -> child
                        is LinearLayout -> child.getChildAt(0) as? CheckBox
                        else -> null
                    }
                    checkBox?.let {
                        val serviceId = it.tag as? Int
                        if (serviceId != null) {
                            val shouldBeChecked = selectedIds.contains(serviceId)
                            if (it.isChecked != shouldBeChecked) {
                                // The listener is detached before isChecked is set, so this
                                // programmatic change does not call toggleService and feed back
                                // into this observer.
                                it.setOnCheckedChangeListener(null)
                                it.isChecked = shouldBeChecked
                                // The replacement listener toggles the service when the box is
                                // enabled and reverts the change otherwise; unlike the listener
                                // set in displayJob, it shows no toast.
                                it.setOnCheckedChangeListener { _, isChecked ->
                                    if (it.isEnabled) {
                                        viewModel.toggleService(serviceId)
                                    } else {
                                        it.isChecked = !isChecked
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Only relabels the button while work is started; before that it keeps Start Work.
        viewModel.isPaused.observe(viewLifecycleOwner) { isPaused ->
            if (viewModel.isWorkStarted.value == true) {
                startPauseButton.text = if (isPaused) "Resume" else "Pause"
            }
        }
        
        // Turns milliseconds into HH:MM:SS. For 3,725,000 ms, seconds are 3725 % 60 = 5, minutes
        // are 62 % 60 = 2 and hours are 1, giving 01:02:05. Hours are not wrapped, so 100 hours
        // shows as 100.
        viewModel.elapsedTime.observe(viewLifecycleOwner) { time ->
            val seconds = (time / 1000) % 60
            val minutes = (time / 60000) % 60
            val hours = time / 3600000
            timerText.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        }
        
        // Complete can be pressed only while the list holds at least one photo.
        viewModel.uploadedImages.observe(viewLifecycleOwner) { images ->
            if (::imagesAdapter.isInitialized) {
                imagesAdapter.submitList(images)
                // Update complete button enable state based on images
                completeButton.isEnabled = images.isNotEmpty()
            }
        }

        // On success, shows a toast and pops back with onBackPressed. On failure, keeps the screen
        // open and shows the exception message.
        viewModel.saveResult.observe(viewLifecycleOwner) { result ->
            result.fold(
                onSuccess = {
                    Toast.makeText(context, "Work order completed successfully", Toast.LENGTH_SHORT).show()
                    activity?.onBackPressed()
                },
                onFailure = { 
                    Toast.makeText(context, "Error: ${it.message}", Toast.LENGTH_LONG).show() 
                }
            )
        }
        
        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
        
        // Null errors are skipped, so clearing the error shows nothing.
        viewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Clears contentLayout and builds the cards in this order: name, customer notes, contact,
     * plowing notes, timer and buttons, optional snow depth, services, notes and photos. It runs
     * on every job or client emission, so everything it adds is recreated each time. The
     * persistent views are removed from their old parent first, because addView throws if a child
     * already has one.
     */
    private fun displayJob(job: com.zentalix.blizzard.data.model.Job) {
        contentLayout.removeAllViews()
        
        // Customer name (large and prominent)
        val customerCard = MaterialCardView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 16)
            }
            cardElevation = 4f
        }
        // Name precedence is the client's name, then the job's client name, then first and last
        // name joined and trimmed. For example, firstName Ann with no lastName gives Ann, and no
        // name at all gives Unknown Customer.
        val clientName = when {
            !currentClient?.clientName.isNullOrBlank() -> currentClient?.clientName
            !job.clientName.isNullOrBlank() -> job.clientName
            !job.firstName.isNullOrBlank() || !job.lastName.isNullOrBlank() -> 
                "${job.firstName ?: ""} ${job.lastName ?: ""}".trim()
            else -> "Unknown Customer"
        }
        
        val titleText = TextView(requireContext()).apply {
            text = clientName
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(16, 16, 16, 16)
        }
        customerCard.addView(titleText)
        contentLayout.addView(customerCard)
        
        // Customer notes (if available)
        currentClient?.customerNotes?.let { notes ->
            if (notes.isNotBlank()) {
                // Only a non-blank note from the loaded client gets a titled card.
                val notesCard = createCard(notes, "Customer Notes")
                contentLayout.addView(notesCard)
            }
        }

        // Phone numbers (clickable into the dialer) + tap-to-map address
        val contactCard = MaterialCardView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 16)
            }
            cardElevation = 4f
        }
        val contactContentLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }
        
        // Cell phone, if available
        if (job.cellPhone.isNullOrBlank() == false) {
            val cellPhoneText = TextView(requireContext()).apply {
                text = "Cell Phone: ${job.cellPhone}"
                textSize = 16f
                // Opens the dialer with the number filled in; ACTION_DIAL does not place the call
                // itself.
                setOnClickListener { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${job.cellPhone}"))) }
            }
            contactContentLayout.addView(cellPhoneText)
        }

        // Home phone, if available
        if (job.homePhone.isNullOrBlank() == false) {
            val homePhoneText = TextView(requireContext()).apply {
                text = "Home Phone: ${job.homePhone}"
                textSize = 16f
                setOnClickListener { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${job.homePhone}"))) }
            }
            contactContentLayout.addView(homePhoneText)
        }
        
        // If no phone numbers, show a message
        if (job.cellPhone.isNullOrBlank() && job.homePhone.isNullOrBlank()) {
            // Shown only when both numbers are null or blank.
            val noPhoneText = TextView(requireContext()).apply {
                text = "Phone: N/A"
                textSize = 16f
            }
            contactContentLayout.addView(noPhoneText)
        }

        // Tap the address to open it in a maps app for navigation.
        val fullAddress = "${job.physicalAddress ?: ""}, ${job.physicalCity ?: ""}, ${job.physicalState ?: ""} ${job.physicalZip ?: ""}".trim()
        val addressText = TextView(requireContext()).apply {
            text = "Address: $fullAddress"
            textSize = 16f
            setOnClickListener {
                // geo:0,0?q= asks a maps app to search for the encoded address text rather than go
                // to coordinates.
                val geoUri = Uri.parse("geo:0,0?q=" + Uri.encode(fullAddress))
                // Targets the Google Maps package. resolveActivity checks that it can handle the
                // intent before it is started; otherwise the web search URL is opened by whatever
                // app handles https.
                val mapIntent = Intent(Intent.ACTION_VIEW, geoUri).apply { setPackage("com.google.android.apps.maps") }
                if (mapIntent.resolveActivity(requireContext().packageManager) != null) {
                    startActivity(mapIntent)
                } else {
                    // No Google Maps installed — fall back to the maps web URL.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(fullAddress))))
                }
            }
        }
        contactContentLayout.addView(addressText)
        contactCard.addView(contactContentLayout)
        contentLayout.addView(contactCard)
        
        // Plowing notes
        job.plowingNotes?.let { notes ->
            if (notes.isNotBlank()) {
                // An untitled card, unlike customer notes, and skipped when the notes are null or
                // blank.
                val notesCard = createCard(notes)
                contentLayout.addView(notesCard)
            }
        }
        
        // Timer (remove from any existing parent first)
        (timerText.parent as? ViewGroup)?.removeView(timerText)
        // Placed after the contact and notes cards, once it has been detached from the previous
        // content tree.
        contentLayout.addView(timerText)

        // Button layout
        val buttonLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Remove buttons from any existing parent first
        (startPauseButton.parent as? ViewGroup)?.removeView(startPauseButton)
        (cancelButton.parent as? ViewGroup)?.removeView(cancelButton)
        (completeButton.parent as? ViewGroup)?.removeView(completeButton)
        // The buttons keep their visibility across rebuilds, so a started job still shows Cancel
        // and Complete after the client loads.
        buttonLayout.addView(startPauseButton)
        buttonLayout.addView(cancelButton)
        buttonLayout.addView(completeButton)
        contentLayout.addView(buttonLayout)

        // Quantity-priced jobs show per-service unit steppers; other jobs show a
        // checkbox plus a completion-% spinner per service.
        val quantityMode = viewModel.usesQuantityPricing(job.services)
        // Snow-depth band is shown above the service list only when the brand supports
        // it and the job has a depth-priced service.
        if (BrandUi.showsSnowDepth() && viewModel.usesDepthPricing(job.services)) {
            val depthCard = MaterialCardView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 0, 16) }
                cardElevation = 4f
            }
            val depthContent = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(16, 16, 16, 16)
            }
            depthContent.addView(TextView(requireContext()).apply {
                text = BrandUi.workOrderDepthLabel()
                textSize = 18f
                setTypeface(null, android.graphics.Typeface.BOLD)
            })
            // Labels and keys are parallel lists: selecting position p stores depthKeys[p], so
            // position 2 stores 8-12.
            val depthLabels = listOf("0-4\"", "4-8\"", "8-12\"", "12-16\"", "16-20\"", "20-24\"", "24-28\"", "28\"+")
            val depthKeys = listOf("0-4", "4-8", "8-12", "12-16", "16-20", "20-24", "24-28", "28+")
            depthContent.addView(Spinner(requireContext()).apply {
                adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, depthLabels)
                // A null band defaults to 0-4. An unknown key makes indexOf return -1, which
                // coerceAtLeast turns into 0, so the first band is shown.
                setSelection(depthKeys.indexOf(viewModel.depthBand.value ?: "0-4").coerceAtLeast(0))
                // Usable only once work has started, like the service controls.
                isEnabled = viewModel.isWorkStarted.value == true
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                        // Writes the key, not the label, so the view model sees values such as
                        // 12-16 or 28+.
                        viewModel.setDepthBand(depthKeys[pos])
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
                // setServiceControlsEnabled finds this spinner by its tag to enable it when work
                // starts.
                tag = "depth_spinner"
            })
            depthCard.addView(depthContent)
            contentLayout.addView(depthCard)
        }
        val servicesCard = MaterialCardView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 16) }
            cardElevation = 4f
        }
        servicesLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }
        // The rows are built from the view model's current values. Later changes to
        // selectedServices reach them through its observer, whereas quantities are re-read only by
        // the stepper clicks and percentages only here.
        val isWorkStartedNow = viewModel.isWorkStarted.value == true
        val selectedIds = viewModel.selectedServices.value ?: emptySet<Int>()
        val quantities = viewModel.quantities.value ?: emptyMap<Int, Int>()
        val pcts = viewModel.completionPct.value ?: emptyMap<Int, Int>()
        val pctOptions = listOf(25, 50, 75, 100)
        if (quantityMode) {
            servicesLayout.addView(TextView(requireContext()).apply {
                text = "Use + / - for units performed. Leave at 0 to skip. Mobilization is added automatically."
                textSize = 13f
                setTextColor(UiColors.secondaryText(requireContext()))
                setPadding(0, 0, 0, 8)
            })
        }
        // logicalServices decides which rows appear. A service with a null id is skipped, because
        // every control is keyed by id.
        viewModel.logicalServices(job.services).forEach { logical ->
            val serviceId = logical.id ?: return@forEach
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 4, 0, 4) }
            }
            if (quantityMode) {
                // Quantity stepper: "Name  [-]  qty  [+]".
                val nameText = TextView(requireContext()).apply {
                    text = getServiceDisplayName(logical)
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                }
                val minus = MaterialButton(requireContext(), null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    text = "-"; isEnabled = isWorkStartedNow
                    // minimumWidth is the View minimum and minWidth is the TextView one. Clearing
                    // the first and setting the second to 48 dp in pixels, for example 96 px at
                    // density 2, keeps the buttons narrow.
                    minimumWidth = 0; minWidth = (48 * resources.displayMetrics.density).toInt()
                    setOnClickListener {
                        // Checks the live started state at tap time, rather than the
                        // isWorkStartedNow snapshot used when the row was built.
                        if (viewModel.isWorkStarted.value != true) { Toast.makeText(context, "Please start work before selecting services", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                        viewModel.adjustQuantity(serviceId, -1)
                        // Refreshes only this row's count by reading quantities back after the
                        // adjustment; it shows 0 when the service has no entry.
                        row.findViewWithTag<TextView>("qty_$serviceId")?.text = (viewModel.quantities.value?.get(serviceId) ?: 0).toString()
                    }
                }
                val qtyText = TextView(requireContext()).apply {
                    // The tag lets the +/- handlers find this count within the row.
                    tag = "qty_$serviceId"
                    text = (quantities[serviceId] ?: 0).toString()
                    textSize = 18f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    gravity = Gravity.CENTER
                    minWidth = (36 * resources.displayMetrics.density).toInt()
                }
                val plus = MaterialButton(requireContext(), null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    text = "+"; isEnabled = isWorkStartedNow
                    minimumWidth = 0; minWidth = (48 * resources.displayMetrics.density).toInt()
                    setOnClickListener {
                        if (viewModel.isWorkStarted.value != true) { Toast.makeText(context, "Please start work before selecting services", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                        viewModel.adjustQuantity(serviceId, 1)
                        row.findViewWithTag<TextView>("qty_$serviceId")?.text = (viewModel.quantities.value?.get(serviceId) ?: 0).toString()
                    }
                }
                row.addView(nameText); row.addView(minus); row.addView(qtyText); row.addView(plus)
            } else {
                val checkBox = CheckBox(requireContext()).apply {
                    text = getServiceDisplayName(logical)
                    // The Int tag is how the selectedServices observer matches this box to its
                    // service id.
                    tag = serviceId; isEnabled = isWorkStartedNow; isChecked = serviceId in selectedIds
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    // Toggles only when work is started and the box is enabled; otherwise the
                    // change is undone and a toast explains why.
                    setOnCheckedChangeListener { _, isChecked ->
                        if (viewModel.isWorkStarted.value == true && this.isEnabled) viewModel.toggleService(serviceId)
                        else { this.isChecked = !isChecked; Toast.makeText(this.context, "Please start work before selecting services", Toast.LENGTH_SHORT).show() }
                    }
                }
                val pctSpinner = Spinner(requireContext()).apply {
                    adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, pctOptions.map { "$it%" })
                    // A service with no stored percentage shows 100%. A stored value outside 25,
                    // 50, 75 and 100, such as 60, gives index -1, which is coerced to 0, so 25% is
                    // shown.
                    val cur = pcts[serviceId] ?: 100
                    setSelection(pctOptions.indexOf(cur).coerceAtLeast(0))
                    isEnabled = isWorkStartedNow
                    // The pct_ prefix is what setServiceControlsEnabled matches on.
                    tag = "pct_$serviceId"
                    onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) { viewModel.setCompletionPct(serviceId, pctOptions[position]) }
                        override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
                    }
                }
                row.addView(checkBox); row.addView(pctSpinner)
            }
            servicesLayout.addView(row)
        }
        servicesCard.addView(servicesLayout)
        contentLayout.addView(servicesCard)
        
        // Notes input
        val notesCard = MaterialCardView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 16)
            }
            cardElevation = 4f
        }
        notesEditText = EditText(requireContext()).apply {
            hint = "Enter notes about this work order..."
            minLines = 3
            setPadding(16, 16, 16, 16)
            // Push every edit to the ViewModel
            setOnTextChangedListener { viewModel.setNotes(it) }
        }
        notesCard.addView(notesEditText)
        contentLayout.addView(notesCard)
        
        // Images section
        val imagesCard = MaterialCardView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 16)
            }
            cardElevation = 4f
        }
        val imagesLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(16, 16, 16, 8)
        }
        val imagesTitle = TextView(requireContext()).apply {
            text = "Photos (Required)"
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        imagesLayout.addView(imagesTitle)
        
        // Opens the camera-or-gallery choice whether or not work has started.
        val uploadButton = MaterialButton(requireContext()).apply {
            text = "Upload"
            setOnClickListener { showImagePicker() }
        }
        imagesLayout.addView(uploadButton)
        
        imagesCard.addView(imagesLayout)
        // imagesRecyclerView is already created in onCreateView, just attach it here
        (imagesRecyclerView.parent as? ViewGroup)?.removeView(imagesRecyclerView)
        imagesCard.addView(imagesRecyclerView)
        
        contentLayout.addView(imagesCard)
    }

    /**
     * Builds a full-width card with an optional bold title. When the title is null or blank, only
     * the body shows, without the extra top padding.
     */
    private fun createCard(content: String, title: String? = null): MaterialCardView {
        val card = MaterialCardView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 16)
            }
            cardElevation = 4f
        }
        
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }
        
        if (!title.isNullOrBlank()) {
            val titleView = TextView(requireContext()).apply {
                text = title
                textSize = 18f
                setTypeface(null, android.graphics.Typeface.BOLD)
            }
            layout.addView(titleView)
        }
        
        val contentView = TextView(requireContext()).apply {
            text = content
            textSize = 14f
            if (!title.isNullOrBlank()) setPadding(0, 8, 0, 0)
        }
        layout.addView(contentView)
        card.addView(layout)
        
        return card
    }

    /**
     * Enables or disables the per-service controls and the depth spinner. The first pass walks
     * every card recursively, because the spinners sit inside rows, and changes only the tagged
     * spinners. The second pass sets every child of each service row: steppers, count text,
     * checkbox and the completion spinner again. The quantity-mode hint text is not a row, so it
     * is left alone.
     */
    private fun setServiceControlsEnabled(enabled: Boolean) {
        if (::contentLayout.isInitialized) {
            for (i in 0 until contentLayout.childCount) {
                val child = contentLayout.getChildAt(i)
                if (child is MaterialCardView) {
                    // Walk the whole card: the completion-% and snow-depth spinners
                    // are nested below its direct children. They carry a "pct_*"
                    // (completion) or "depth_spinner" (depth) tag.
                    val spinners = mutableListOf<android.widget.Spinner>()
                    // A local recursive helper. It does not descend into a Spinner; it collects
                    // the spinner whole.
                    fun collect(v: android.view.ViewGroup) {
                        for (j in 0 until v.childCount) {
                            val c = v.getChildAt(j)
                            if (c is android.widget.Spinner) spinners.add(c)
                            else if (c is android.view.ViewGroup) collect(c)
                        }
                    }
                    collect(child)
                    spinners.forEach { spinner ->
                        val tag = spinner.tag as? String
                        if (tag == "depth_spinner" || tag?.startsWith("pct_") == true) spinner.isEnabled = enabled
                    }
                }
            }
        }
        // servicesLayout exists only after the first displayJob, and the isWorkStarted observer
        // can fire before that.
        if (::servicesLayout.isInitialized) {
            for (i in 0 until servicesLayout.childCount) {
                val row = servicesLayout.getChildAt(i)
                when (row) {
                    is CheckBox -> row.isEnabled = enabled
                    // Service rows are LinearLayouts; toggle every control in them.
                    is LinearLayout -> for (c in 0 until row.childCount) row.getChildAt(c).isEnabled = enabled
                }
            }
        }
    }

    /**
     * For example, base Plowing with unit label visit gives Plowing (visit). Base Labor hours with
     * label Hours stays Labor hours, because the case-insensitive check finds the label. A null or
     * blank label adds nothing.
     */
    private fun getServiceDisplayName(service: Service): String {
        // Brand-aware base name, with the unit label appended when it isn't already part of it.
        val base = BrandUi.serviceDisplayName(
            serviceName = service.serviceName,
            serviceType = service.serviceType,
            family = service.family,
            pricingMode = service.pricingMode
        )
        val unitLabel = service.unitLabel?.trim().orEmpty()
        return if (unitLabel.isNotEmpty() && !base.contains(unitLabel, ignoreCase = true)) {
            "$base ($unitLabel)"
        } else {
            base
        }
    }

    /**
     * Item positions map to actions: 0 opens the camera and 1 opens the gallery picker.
     */
    private fun showImagePicker() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Add Photo")
            .setItems(arrayOf("Take Photo", "Choose from Gallery")) { _, which ->
                when (which) {
                    0 -> takePhoto()
                    1 -> pickImage()
                }
            }
            .show()
    }

    /**
     * Remembers the target file and its content Uri before launching, because the camera result
     * reports only success. The photo is kept in the app-specific external files directory, not in
     * cacheDir like gallery copies.
     */
    private fun takePhoto() {
        // Create a temporary file for the photo using FileProvider
        val photoFile = java.io.File(
            requireContext().getExternalFilesDir(null),
            "work_order_${System.currentTimeMillis()}.jpg"
        )
        
        currentImageFile = photoFile
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        currentImageUri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            photoFile
        )
        
        takePictureLauncher.launch(currentImageUri)
    }

    private fun pickImage() {
        // Limits the picker to image types.
        pickImageLauncher.launch("image/*")
    }

    /**
     * Asks before cancelling. Confirming calls cancelWork and leaves the screen, while Keep
     * Working only dismisses the dialog.
     */
    private fun showCancelDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Cancel Work")
            .setMessage("Are you sure you want to cancel this work order? All progress will be lost.")
            .setPositiveButton("Cancel Work") { _, _ ->
                viewModel.cancelWork()
                activity?.onBackPressed()
            }
            .setNegativeButton("Keep Working", null)
            .show()
    }

    /**
     * Runs once right away, then reposts itself every 1000 ms. Each run asks the view model to
     * recompute elapsed time, which the elapsedTime observer formats. The loop also runs before
     * start and while paused.
     */
    private fun startTimer() {
        timerHandler.post(object : Runnable {
            override fun run() {
                viewModel.updateElapsedTime()
                timerHandler.postDelayed(this, 1000)
            }
        })
    }

    /**
     * The runnable refers to this fragment and would keep reposting after the view is gone;
     * onCreateView starts a new loop for the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        timerHandler.removeCallbacksAndMessages(null)
    }
}

/** Calls [onChanged] with the current text after every edit. */
fun EditText.setOnTextChangedListener(onChanged: (String) -> Unit) {
    // Fires on every change, including programmatic setText, and passes an empty string when the
    // text is null; the before and after hooks are unused.
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onChanged(s?.toString() ?: "")
        }
        override fun afterTextChanged(s: Editable?) {}
    })
}
