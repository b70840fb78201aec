/*
 * Shows the jobs of one route as a list for office sessions, lets the list be reordered by
 * dragging with each new order sent to the jobs repository, and offers a dialog that edits the
 * route's name and color. onCreate reads the route_name and route_id arguments, and only when the
 * name is non-empty and the session is office does it ask the view model for jobs and look up the
 * route. onCreateView builds the whole view tree in code, and onViewCreated then attaches the
 * adapter, the drag helper and the observers that switch between progress, list and empty state.
 * The edit button does nothing until loadRouteInfo has found the route.
 */
package com.zentalix.blizzard.ui.routes

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.model.Route
import com.zentalix.blizzard.data.repository.JobsRepository
import com.zentalix.blizzard.data.repository.RoutesRepository
import com.zentalix.blizzard.ui.jobs.JobDetailFragment
import com.zentalix.blizzard.ui.jobs.JobsAdapter
import com.zentalix.blizzard.ui.jobs.JobsFragment
import com.zentalix.blizzard.util.SessionManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.launch

@AndroidEntryPoint(Fragment::class)
class RouteDetailFragment : Hilt_RouteDetailFragment() {

    @Inject
    lateinit var sessionManager: SessionManager

    @Inject
    lateinit var jobsRepository: JobsRepository

    @Inject
    lateinit var routesRepository: RoutesRepository

    private val viewModel: RouteDetailViewModel by viewModels()

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyState: LinearLayout
    private lateinit var jobsAdapter: JobsAdapter

    /**
     * Stays 0 when no route_id argument is given, and is matched against route ids in
     * loadRouteInfo.
     */
    private var routeId: Int = 0
    /**
     * Null until loadRouteInfo finds a route with id routeId, and while it is null the edit button
     * click is ignored.
     */
    private var currentRoute: Route? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val routeName = arguments?.getString("route_name") ?: ""
        routeId = arguments?.getInt("route_id") ?: 0
        // Other sessions, or an empty name, request neither jobs nor route info, so currentRoute
        // stays null and the edit button has no effect.
        if (routeName.isNotEmpty() && sessionManager.isOffice()) {
            // Office: load the route's jobs and the route details
            viewModel.loadRouteJobs(routeName)
            loadRouteInfo()
        }
    }

    /**
     * Fetches every route and keeps the one whose id equals routeId. A failed fetch leaves
     * currentRoute unchanged, and a fetch with no match sets it to null. It is called again after
     * a successful edit so the dialog reopens with the saved values.
     */
    private fun loadRouteInfo() {
        // Runs in the fragment's lifecycle scope rather than the view's, so it is not cancelled
        // when only the view is destroyed.
        lifecycleScope.launch {
            routesRepository.getRoutes().onSuccess { routes ->
                currentRoute = routes.find { it.id == routeId }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Children are added in this order: the optional edit button, the progress bar, the list
        // and then the empty state.
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Edit route button, shown only when the session may edit
        if (sessionManager.canEdit()) {
            val editBtn = MaterialButton(requireContext()).apply {
                text = "Edit Route"
                // Margins are given in raw pixels, not dp.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(16, 16, 16, 8) }
                setOnClickListener {
                    currentRoute?.let { showEditRouteDialog(it) }
                }
            }
            root.addView(editBtn)
        }

        progressBar = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = android.view.Gravity.CENTER; topMargin = 20 }
            visibility = View.GONE
        }
        root.addView(progressBar)

        recyclerView = RecyclerView(requireContext()).apply {
            // A height of 0 with weight 1 makes the list take all the height left below the button
            // and progress bar.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            setPadding(16, 16, 16, 16)
            layoutManager = LinearLayoutManager(requireContext())
        }
        root.addView(recyclerView)

        // Fills the parent but is only shown while the list is GONE, so the two never share the
        // space.
        emptyState = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(32, 32, 32, 32)
            visibility = View.GONE

            addView(android.widget.TextView(requireContext()).apply {
                text = "No sites in this route"
                textSize = 20f
                setTypeface(null, android.graphics.Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 0, 8) }
            })
        }
        root.addView(emptyState)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupObservers()
    }

    private fun setupRecyclerView() {
        // The first lambda opens job detail on a tap, and the second one ignores its two
        // arguments.
        jobsAdapter = JobsAdapter(
            { job ->
                val fragment = JobDetailFragment().apply {
                    arguments = Bundle().apply {
                        // Prefers id over jobId and falls back to 0 when both are null. The
                        // reorder code below tries jobId first.
                        putInt("job_id", job.id ?: job.jobId ?: 0)
                        putInt("client_id", job.clientId ?: 0)
                    }
                }
                // Replaces the activity's fragment container and adds the change to the back
                // stack, so pressing back returns to this route.
                activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.fragmentContainer, fragment)
                    ?.addToBackStack(null)
                    ?.commit()
            },
            { _, _ -> }
        )
        recyclerView.adapter = jobsAdapter

        // Drag-and-drop reordering when a route name is given
        val routeName = arguments?.getString("route_name") ?: ""
        if (routeName.isNotEmpty()) {
            // Drag is allowed only up and down. The swipe flags are 0, so onSwiped is never
            // triggered.
            val moveCallback = object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // Moves one item with adjacent swaps, so the items in between shift by one.
                    // For example, from 1 to 3 swaps (1,2) then (2,3): the item lands at 3 and the
                    // old items at 2 and 3 move up to 1 and 2.
                    val from = viewHolder.adapterPosition
                    val to = target.adapterPosition
                    val currentList = jobsAdapter.currentList.toMutableList()
                    if (from < to) {
                        for (i in from until to) {
                            java.util.Collections.swap(currentList, i, i + 1)
                        }
                    } else {
                        for (i in from downTo to + 1) {
                            java.util.Collections.swap(currentList, i, i - 1)
                        }
                    }
                    // The adapter then shows the new order at once, before the server answers.
                    jobsAdapter.submitList(currentList)
                    // Items with neither jobId nor id are left out of the order that is sent.
                    val orderedIds = currentList.mapNotNull { it.job.jobId ?: it.job.id }
                    // call reorder in repository
                    lifecycleScope.launch {
                        // onMove can fire several times in one drag, once for each target passed,
                        // and each call sends its own reorder request and shows its own toast.
                        jobsRepository.updateJobSort(routeName, orderedIds)
                            .onSuccess { Toast.makeText(requireContext(), "Order saved", Toast.LENGTH_SHORT).show() }
                            .onFailure { Toast.makeText(requireContext(), it.message ?: "Reorder failed", Toast.LENGTH_LONG).show() }
                    }
                    // Returning true tells ItemTouchHelper that the move was applied.
                    return true
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
            }
            val touchHelper = ItemTouchHelper(moveCallback)
            touchHelper.attachToRecyclerView(recyclerView)
        }
    }

    private fun setupObservers() {
        val routeName = arguments?.getString("route_name") ?: ""
        viewModel.jobs.observe(viewLifecycleOwner) { jobs ->
            val jobItems = jobs.map { JobsFragment.JobItem(routeName, it) }
            jobsAdapter.submitList(jobItems)
            progressBar.visibility = View.GONE
            // An empty job list hides the list and shows the "No sites" message; otherwise the
            // list is shown.
            if (jobs.isEmpty()) {
                emptyState.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                emptyState.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        }

        viewModel.error.observe(viewLifecycleOwner) { errorMsg ->
            if (errorMsg != null) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
            }
        }

        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    // Route edit: name and color

    private fun showEditRouteDialog(route: Route) {
        val ctx = requireContext()
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 24 dp to pixels; at density 2.0 this is 48 px.
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }

        // Adds a labelled single-line field to content and returns its edit text, which is read
        // later when saving.
        fun field(label: String, value: String): TextInputEditText {
            val til = TextInputLayout(ctx).apply { hint = label }
            val et = TextInputEditText(ctx).apply {
                setText(value)
                isSingleLine = true
            }
            til.addView(et)
            content.addView(til)
            return et
        }

        val nameInput = field("Route name", route.routeName)
        // A route with no color starts with #2196F3, which the Blue chip then shows as checked.
        val colorInput = field("Route color (hex)", route.color ?: "#2196F3")

        // Simple color picker: tap a swatch to fill the hex box.
        val chips = listOf(
            "Blue" to "#2196F3", "Teal" to "#00897B", "Purple" to "#8E24AA", "Orange" to "#EF6C00"
        )
        val chipGroup = ChipGroup(ctx).apply { isSingleSelection = true }
        chips.forEach { (label, hex) ->
            chipGroup.addView(Chip(ctx).apply {
                text = label
                isCheckable = true
                // Checked state is computed once, when the dialog is built, so typing a hex later
                // does not update the chips.
                isChecked = hex.equals(colorInput.text.toString(), ignoreCase = true)
                // Tapping a swatch only writes its hex into the box, and the value is still
                // checked on Save.
                setOnClickListener { colorInput.setText(hex) }
            })
        }
        content.addView(chipGroup)

        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle("Edit route")
            .setView(ScrollView(ctx).apply { addView(content) })
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .create()

        dialog.setOnShowListener {
            // getButton returns the button only after the dialog is shown, which is why the click
            // handler is set in this listener.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val newName = nameInput.text.toString().trim()
                val newColor = colorInput.text.toString().trim()
                if (newName.isEmpty()) { nameInput.error = "Enter a route name"; return@setOnClickListener }
                // Requires # plus exactly six hex digits: "#2196f3" passes, but "#FFF" and
                // "2196F3" are rejected.
                if (!newColor.matches(Regex("#[0-9a-fA-F]{6}"))) { colorInput.error = "Use a color such as #2196F3"; return@setOnClickListener }
                val saveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                // Disabled while the request runs so repeated taps cannot send duplicate updates;
                // it is enabled again only on failure.
                saveBtn.isEnabled = false
                lifecycleScope.launch {
                    // On success the route is reloaded and the dialog closes. On failure the error
                    // text is shown on the name field.
                    routesRepository.updateRoute(route.id, newName, newColor).fold(
                        onSuccess = {
                            Toast.makeText(requireContext(), "Route updated", Toast.LENGTH_SHORT).show()
                            loadRouteInfo()
                            dialog.dismiss()
                        },
                        onFailure = { err ->
                            saveBtn.isEnabled = true
                            nameInput.error = err.message ?: "Failed to update route"
                        }
                    )
                }
            }
        }
        dialog.show()
    }
}
