/*
 * Shows one job site, or a client's address when no job is loaded, on a screen built entirely in
 * code from data held by JobDetailViewModel. onCreate reads the job_id and client_id arguments and
 * starts a load, and onResume repeats it. LiveData observers store the latest job and client in
 * fields and call maybeDisplay, which clears and rebuilds the content layout on every emission.
 * Photos go through one shared adapter that each rebuilt grid reuses. Taps open client detail,
 * work order or edit screens by replacing R.id.fragmentContainer on the back stack, or launch a
 * maps intent.
 */
package com.zentalix.blizzard.ui.jobs

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.ui.clients.ClientDetailFragment
import com.zentalix.blizzard.ui.clients.ClientImageAdapter
import com.zentalix.blizzard.ui.workorder.WorkOrderDetailFragment
import com.zentalix.blizzard.util.BrandUi
import com.zentalix.blizzard.util.ClientLabels
import com.zentalix.blizzard.util.SessionManager
import com.zentalix.blizzard.util.SiteStatus
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Hilt injects sessionManager when the fragment attaches, so onCreateView and onViewCreated can
 * read it.
 */
@AndroidEntryPoint(Fragment::class)
class JobDetailFragment : Hilt_JobDetailFragment() {
    
    /**
     * Scoped to this fragment, so loaded data outlives view recreation.
     */
    private val viewModel: JobDetailViewModel by viewModels()
    
    @Inject
    lateinit var sessionManager: SessionManager
    
    private lateinit var contentLayout: LinearLayout
    private lateinit var imagesAdapter: ClientImageAdapter
    /**
     * Nullable because the grid exists only after displaySite has run, and the images observer may
     * fire before that.
     */
    private var imagesRecyclerView: RecyclerView? = null
    private lateinit var progressBar: ProgressBar
    
    /**
     * Latest observer values, read by maybeDisplay and by the edit button at click time.
     */
    private var currentClient: Client? = null
    private var currentJob: Job? = null
    /**
     * 0 means the argument was absent.
     */
    private var currentJobId: Int = 0
    private var currentClientId: Int = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Bundle.getInt already returns 0 for a missing key, so the elvis only covers a null
        // arguments bundle.
        currentJobId = arguments?.getInt("job_id") ?: 0
        currentClientId = arguments?.getInt("client_id") ?: 0
        // The job id wins. For example, job_id=5 and client_id=9 calls loadJob(5, 9), while
        // client_id=9 alone calls loadClient(9). With both at 0 nothing loads and the page stays
        // empty.
        when {
            currentJobId > 0 -> viewModel.loadJob(currentJobId, currentClientId)
            currentClientId > 0 -> viewModel.loadClient(currentClientId)
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootLayout = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(UiColors.pageBackground(requireContext()))
        }
        
        val mainLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        
        progressBar = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
                // Margins and paddings in this file are raw pixels, not dp.
                setMargins(0, 20, 0, 0)
            }
            visibility = View.GONE
        }
        mainLayout.addView(progressBar)
        
        val scrollView = ScrollView(requireContext()).apply {
            // Zero height with weight 1 gives the scroll view all the height left below the
            // progress bar.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }
        
        contentLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // The large bottom padding lets the last rows scroll clear of the bottom-right
            // floating button.
            setPadding(16, 16, 16, 96)
        }
        scrollView.addView(contentLayout)
        mainLayout.addView(scrollView)
        rootLayout.addView(mainLayout)
        
        // Edit rights are checked once, when the view is built. The button is not added at all for
        // users who cannot edit.
        if (sessionManager.canEdit()) {
            val fab = FloatingActionButton(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM or Gravity.END
                    setMargins(0, 0, 24, 24)
                }
                setImageResource(android.R.drawable.ic_menu_edit)
                contentDescription = "Edit site"
                setOnClickListener {
                    val site = currentJob
                    val client = currentClient
                    if (site != null && client != null) {
                        // jobId is preferred over id. If both are null, 0 is passed on.
                        val jobId = site.jobId ?: site.id ?: 0
                        navigateToEdit(jobId, client.id)
                    }
                }
            }
            rootLayout.addView(fab)
        }
        
        return rootLayout
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Clicks do nothing. Deletion re-checks edit rights at tap time, not only when the adapter
        // is built.
        imagesAdapter = ClientImageAdapter(
            onImageClick = { },
            onImageDelete = { image ->
                if (sessionManager.canEdit()) {
                    viewModel.deleteImage(image.id)
                }
            },
            canDelete = sessionManager.canEdit()
        )
        
        // Any arrival of job or client data may rebuild the whole page and ends the spinner.
        viewModel.job.observe(viewLifecycleOwner) { site ->
            currentJob = site
            maybeDisplay()
            progressBar.visibility = View.GONE
        }
        
        viewModel.client.observe(viewLifecycleOwner) { client ->
            currentClient = client
            maybeDisplay()
            progressBar.visibility = View.GONE
        }
        
        // maybeDisplay builds a new grid, so the visibility is set after it to reach the grid just
        // created.
        viewModel.images.observe(viewLifecycleOwner) { images ->
            imagesAdapter.submitList(images)
            maybeDisplay()
            imagesRecyclerView?.visibility = if (images.isEmpty()) View.GONE else View.VISIBLE
        }
        
        // Null errors are ignored. A non-null one is toasted and stops the spinner.
        viewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
            }
        }
        
        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }
    
    /**
     * Reloading here refreshes the page when returning from the edit or work order screens on the
     * back stack.
     */
    override fun onResume() {
        super.onResume()
        when {
            currentJobId > 0 -> viewModel.loadJob(currentJobId, currentClientId)
            currentClientId > 0 -> viewModel.loadClient(currentClientId)
        }
    }
    
    /**
     * With both a job and a client the full site view is shown, and with only a client the short
     * client view. A job without a client changes nothing and leaves any earlier content in place.
     */
    private fun maybeDisplay() {
        val site = currentJob
        val client = currentClient
        if (site != null && client != null) {
            displaySite(site, client)
        } else if (site == null && client != null) {
            displayFromClient(client)
        }
    }
    
    /**
     * Clears every view first, because this runs on each observer emission and would otherwise
     * stack duplicate rows.
     */
    private fun displaySite(site: Job, client: Client) {
        contentLayout.removeAllViews()
        val ctx = requireContext()
        
        TextView(ctx).apply {
            text = ClientLabels.displayNameFromJob(site, client)
            textSize = 22f
            setTypeface(null, Typeface.BOLD)
            setTextColor(UiColors.accent(ctx))
            setPadding(0, 0, 0, 12)
            paint.isUnderlineText = true
            // The site title links to the client's detail screen.
            setOnClickListener { navigateToClient(client.id) }
            contentLayout.addView(this)
        }
        
        TextView(ctx).apply {
            text = ClientLabels.formatAddress(site)
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(UiColors.primaryText(ctx))
            setPadding(0, 0, 0, 4)
            paint.isUnderlineText = true
            setOnClickListener { openNavigation(site) }
            contentLayout.addView(this)
        }
        TextView(ctx).apply {
            text = "Tap address for directions"
            textSize = 12f
            setTextColor(UiColors.tertiaryText(ctx))
            setPadding(0, 0, 0, 12)
            contentLayout.addView(this)
        }
        
        MaterialButton(ctx).apply {
            text = "Directions"
            // Enabled when there is a non-blank address or both coordinates are non-null.
            // openNavigation treats 0.0 as missing, so lat 0.0 with lng 5.0 still enables the
            // button but navigates by formatted address.
            isEnabled = !site.physicalAddress.isNullOrBlank() || (site.latitude != null && site.longitude != null)
            setOnClickListener { openNavigation(site) }
            contentLayout.addView(this)
        }
        MaterialButton(ctx).apply {
            text = "Log work"
            setOnClickListener {
                // Here id is preferred over jobId. If both are null the tap does nothing.
                val jid = site.id ?: site.jobId ?: return@setOnClickListener
                // Uses the parent fragment manager, unlike the other navigation helpers, which go
                // through the activity's manager.
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, WorkOrderDetailFragment().apply {
                        arguments = Bundle().apply { putInt("job_id", jid) }
                    })
                    .addToBackStack(null)
                    .commit()
            }
            contentLayout.addView(this)
        }
        
        addRow("Status", SiteStatus.label(site.jobStatus))
        addRow("Route", site.route?.takeIf { it.isNotBlank() } ?: "No route")
        
        val serviceNames = ClientLabels.enabledServiceNames(site.services)
        // The services section appears only when at least one enabled service name is returned.
        if (serviceNames.isNotBlank()) {
            addSection("Services")
            TextView(ctx).apply {
                text = ClientLabels.serviceSummary(site.services)
                textSize = 16f
                setTextColor(UiColors.primaryText(ctx))
                contentLayout.addView(this)
            }
            MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = "View service details"
                setOnClickListener {
                    MaterialAlertDialogBuilder(ctx)
                        .setTitle("Available services")
                        .setItems(serviceNames.split(", ").toTypedArray(), null)
                        .setPositiveButton("Close", null)
                        .show()
                }
                contentLayout.addView(this)
            }
        }
        
        site.specialRequirements?.takeIf { it.isNotBlank() }?.let {
            addSection("Special requirements")
            contentLayout.addView(plain(it))
        }
        site.plowingNotes?.takeIf { it.isNotBlank() }?.let {
            addSection(BrandUi.siteNotesLabel())
            contentLayout.addView(plain(it))
        }
        client.customerNotes?.takeIf { it.isNotBlank() }?.let {
            addSection("Customer notes")
            contentLayout.addView(plain(it))
        }
        
        // Reads the images held at build time to choose between an empty-state row and a heading.
        // The images observer later shows or hides the grid itself.
        if (viewModel.images.value.isNullOrEmpty()) {
            addRow("Photos", "No photos yet")
        } else {
            addSection("Photos")
        }
        RecyclerView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Photos are laid out two per row.
            layoutManager = GridLayoutManager(ctx, 2)
            adapter = imagesAdapter
            // Kept so the images observer can toggle the grid created by the most recent rebuild.
            imagesRecyclerView = this
            contentLayout.addView(this)
        }
    }
    
    /**
     * Used while only the client is known: a linked name and the client's own address.
     */
    private fun displayFromClient(client: Client) {
        contentLayout.removeAllViews()
        val ctx = requireContext()
        TextView(ctx).apply {
            text = ClientLabels.displayName(client)
            textSize = 22f
            setTypeface(null, Typeface.BOLD)
            setTextColor(UiColors.accent(ctx))
            paint.isUnderlineText = true
            setOnClickListener { navigateToClient(client.id) }
            contentLayout.addView(this)
        }
        addSection("Site")
        contentLayout.addView(plain(
            listOfNotNull(
                client.physicalAddress,
                client.physicalCity,
                client.physicalState,
                client.physicalZip
            ).joinToString(", ").ifBlank { "No address" }
        ))
    }
    
    private fun openNavigation(site: Job) {
        val lat = site.latitude
        val lng = site.longitude
        // Use coordinates when both are set and non-zero, otherwise the formatted address
        val uri = if (lat != null && lng != null && lat != 0.0 && lng != 0.0) {
            Uri.parse("google.navigation:q=$lat,$lng")
        } else {
            Uri.parse("google.navigation:q=" + Uri.encode(ClientLabels.formatAddress(site)))
        }
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Targets the Google Maps app first.
            setPackage("com.google.android.apps.maps")
        }
        // If the pinned package cannot handle the intent, the package is cleared so any app that
        // handles the navigation URI can take it.
        if (intent.resolveActivity(requireContext().packageManager) == null) {
            intent.setPackage(null)
        }
        // startActivity throws when no app matches, and that is reported with a toast instead of
        // crashing.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "No maps app available", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Appends a bold heading to the current content layout.
     */
    private fun addSection(title: String) {
        TextView(requireContext()).apply {
            text = title
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            setTextColor(UiColors.primaryText(requireContext()))
            setPadding(0, 12, 0, 6)
            contentLayout.addView(this)
        }
    }
    
    /**
     * Appends a single "label: value" line.
     */
    private fun addRow(label: String, value: String) {
        TextView(requireContext()).apply {
            text = "$label: $value"
            textSize = 15f
            setTextColor(UiColors.secondaryText(requireContext()))
            setPadding(0, 0, 0, 8)
            contentLayout.addView(this)
        }
    }
    
    /**
     * Returns an unattached view, and the callers add it themselves.
     */
    private fun plain(text: String) = TextView(requireContext()).apply {
        this.text = text
        textSize = 14f
        setTextColor(UiColors.secondaryText(requireContext()))
        setPadding(0, 0, 0, 8)
    }
    
    /**
     * Replaces the whole container and pushes onto the back stack, so Back returns here and
     * onResume reloads.
     */
    private fun navigateToClient(clientId: Int) {
        val fragment = ClientDetailFragment().apply {
            arguments = Bundle().apply { putInt("client_id", clientId) }
        }
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.fragmentContainer, fragment)
            ?.addToBackStack(null)
            ?.commit()
    }
    
    /**
     * Passes both ids so the edit screen can load the job and its client.
     */
    private fun navigateToEdit(jobId: Int, clientId: Int) {
        val fragment = JobEditFragment().apply {
            arguments = Bundle().apply {
                putInt("job_id", jobId)
                putInt("client_id", clientId)
            }
        }
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.fragmentContainer, fragment)
            ?.addToBackStack(null)
            ?.commit()
    }
}
