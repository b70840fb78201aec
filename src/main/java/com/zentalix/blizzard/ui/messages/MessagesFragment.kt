/*
 * Builds a message list screen entirely in code, stacking filter chips, a progress spinner, a
 * swipe-to-refresh list and an empty-state panel in one vertical layout. Chip clicks change two
 * filter fields and call renderFilters, which re-syncs every chip and reloads through the view
 * model, as do swipes and view creation. onViewCreated observes the view model's messages, loading
 * and error LiveData to fill the adapter, toggle the spinner and empty panel, and show toasts.
 * Tapping a row opens a dialog with the message text and marks received or unread messages as
 * read.
 */
package com.zentalix.blizzard.ui.messages

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.setPadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zentalix.blizzard.data.model.Message
import com.zentalix.blizzard.util.MessageDates
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(Fragment::class)
class MessagesFragment : Hilt_MessagesFragment() {

    private val viewModel: MessagesViewModel by viewModels()
    private lateinit var messagesAdapter: MessagesAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyState: LinearLayout
    private lateinit var chipGroup: ChipGroup
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Status filter: null means All, and any non-null value counts as Unread in renderFilters.
     * Starting at "received" makes the Unread chip checked on first display.
     */
    private var currentFilter: String? = "received"
    private var currentType: String? = null // null=All, "sms", "email"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = LinearLayout(requireContext())
        view.orientation = LinearLayout.VERTICAL
        view.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Filter chips
        chipGroup = ChipGroup(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(16, 16, 16, 8)
            // Multiple selection is allowed because status and type chips are independent. All and
            // Unread exclusivity is enforced by renderFilters, which also overwrites whatever
            // checked state the chip toggled to on click.
            isSingleSelection = false
        }

        // Declared before assignment so each click lambda can reference all four chips, including
        // ones created after it. The lambdas run only on click, after all four are set.
        lateinit var allBtn: Chip
        lateinit var unreadBtn: Chip
        lateinit var smsBtn: Chip
        lateinit var emailBtn: Chip

        allBtn = addChoice("All", currentFilter == null) {
            currentFilter = null; renderFilters(allBtn, unreadBtn, smsBtn, emailBtn)
        }
        // Clicking Unread always sets "received", so tapping it while selected just reloads rather
        // than switching back to All.
        unreadBtn = addChoice("Unread", currentFilter != null) {
            currentFilter = "received"; renderFilters(allBtn, unreadBtn, smsBtn, emailBtn)
        }
        smsBtn = addChoice("SMS", currentType == "sms") {
            // Type chips toggle. For example, with SMS selected, tapping Email sets "email" and
            // unchecks SMS, and tapping Email again sets null so both are unchecked and all types
            // load.
            currentType = if (currentType == "sms") null else "sms"
            renderFilters(allBtn, unreadBtn, smsBtn, emailBtn)
        }
        emailBtn = addChoice("Email", currentType == "email") {
            currentType = if (currentType == "email") null else "email"
            renderFilters(allBtn, unreadBtn, smsBtn, emailBtn)
        }

        view.addView(chipGroup)

        // Progress bar
        progressBar = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
                setMargins(0, 20, 0, 0)
            }
            visibility = View.GONE
        }
        view.addView(progressBar)

        // SwipeRefreshLayout
        swipeRefresh = SwipeRefreshLayout(requireContext()).apply {
            // Zero height with weight 1 makes the refresh area fill whatever space the chips and
            // spinner leave.
            layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            setOnRefreshListener { loadMessages() }
        }

        recyclerView = RecyclerView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setPadding(16, 8, 16, 16)
            layoutManager = LinearLayoutManager(requireContext())
        }
        swipeRefresh.addView(recyclerView)
        view.addView(swipeRefresh)

        // Empty state
        emptyState = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            setPadding(32, 32, 32, 32)
            visibility = View.GONE
        }

        val emptyText = TextView(requireContext()).apply {
            text = "No messages found"
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(UiColors.primaryText(requireContext()))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 8)
            }
        }
        emptyState.addView(emptyText)

        val emptySubtext = TextView(requireContext()).apply {
            text = "Try adjusting your filters"
            textSize = 14f
            setTextColor(UiColors.secondaryText(requireContext()))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        emptyState.addView(emptySubtext)

        view.addView(emptyState)

        messagesAdapter = MessagesAdapter { message: Message ->
            val messageText = TextView(requireContext()).apply {
                // listOfNotNull drops a null subject or body, and the blank filter drops empty
                // parts. For example, subject null, body "Hi" and a date yield "Hi", a blank line,
                // then the date. A null receivedAt is passed as an empty string, and a blank
                // display result is filtered out.
                text = listOfNotNull(
                    message.subject,
                    message.messageBody,
                    MessageDates.display(message.receivedAt ?: "")
                ).filter { it.isNotBlank() }
                    .joinToString("\n\n")
                textSize = 16f
                setTextIsSelectable(true)
                // Converts 24dp to pixels, e.g. density 2.0 gives 48px on every side.
                setPadding((24 * resources.displayMetrics.density).toInt())
            }
            // Title falls back from a non-blank fromName to fromContact, then to "Message" when
            // both are null. A blank fromContact is not filtered.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(message.fromName?.takeIf { it.isNotBlank() } ?: message.fromContact ?: "Message")
                .setView(ScrollView(requireContext()).apply { addView(messageText) })
                .setPositiveButton("Close", null)
                .show()
            // Mark unread messages as read once opened
            if (message.status == "received" || message.status == "unread") {
                // A null messageType is sent as "sms".
                viewModel.markMessageAsRead(message.id, message.messageType ?: "sms")
            }
        }
        recyclerView.adapter = messagesAdapter

        return view
    }

    /**
     * chipGroup must already be assigned, since each chip is added to it here.
     */
    private fun addChoice(label: String, selected: Boolean, action: () -> Unit): Chip {
        val chip = Chip(requireContext())
        chip.text = label
        chip.isCheckable = true
        chip.isChecked = selected
        chip.setOnClickListener { action() }
        chipGroup.addView(chip)
        return chip
    }

    /**
     * Derives every chip's checked state from the two filter fields, then reloads, so the UI never
     * disagrees with the filters sent to the view model.
     */
    private fun renderFilters(all: Chip, unread: Chip, sms: Chip, email: Chip) {
        all.isChecked = currentFilter == null
        unread.isChecked = currentFilter != null
        sms.isChecked = currentType == "sms"
        email.isChecked = currentType == "email"
        loadMessages()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.messages.observe(viewLifecycleOwner) { messages ->
            messagesAdapter.submitList(messages)
            updateEmptyState(messages.isEmpty())
        }

        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            progressBar.visibility = if (isLoading && messagesAdapter.itemCount == 0) View.VISIBLE else View.GONE
            // Clears the pull indicator once any load ends, whether it started from a swipe, a
            // chip or view creation.
            if (!isLoading && ::swipeRefresh.isInitialized) swipeRefresh.isRefreshing = false
        }

        // Shows a toast for each non-null error value; null emissions are skipped.
        viewModel.error.observe(viewLifecycleOwner) { errorMessage ->
            errorMessage?.let {
                Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
            }
        }

        // Load messages on start
        loadMessages()
    }

    /**
     * Sends the current status and type together, so every reload path applies both filters.
     */
    private fun loadMessages() {
        viewModel.loadMessages(currentFilter, currentType)
    }

    private fun updateEmptyState(isEmpty: Boolean) {
        // A LiveData value that is still null before the first emission counts as not loading.
        val isLoading = viewModel.isLoading.value == true
        // The empty panel and the list are shown in opposite states. The panel appears only when
        // the list is empty and no load is running, so an empty list mid-load keeps the list view
        // visible.
        emptyState.visibility = if (isEmpty && !isLoading) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isEmpty && !isLoading) View.GONE else View.VISIBLE
    }
}
