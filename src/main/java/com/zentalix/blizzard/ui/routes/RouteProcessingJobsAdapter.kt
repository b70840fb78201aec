/*
 * Shows jobs as cards in a RecyclerView, each card built in code with address, customer and status
 * text stacked vertically. ListAdapter diffs each submitted list with JobDiffCallback, so rows are
 * matched by key and rebound only when a Job changes. onCreateViewHolder builds the views once per
 * holder, and bind fills them and wires the two click lambdas.
 */
package com.zentalix.blizzard.ui.routes

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.util.SiteStatus
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.card.MaterialCardView

/**
 * Callers that only need taps can leave out onJobLongClick, whose default does nothing.
 */
class RouteProcessingJobsAdapter(
    private val onJobClick: (Job) -> Unit,
    private val onJobLongClick: (Job) -> Unit = { }
) : ListAdapter<Job, RouteProcessingJobsAdapter.JobViewHolder>(JobDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobViewHolder {
        val context = parent.context
        val cardView = MaterialCardView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            cardElevation = 4f
            // setContentPadding takes pixels, so this is 16 px at every density.
            setContentPadding(16, 16, 16, 16)
        }

        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        val addressText = TextView(context).apply {
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        layout.addView(addressText)

        val customerText = TextView(context).apply {
            textSize = 14f
            setTextColor(UiColors.secondaryText(context))
        }
        layout.addView(customerText)

        val statusText = TextView(context).apply {
            textSize = 12f
        }
        layout.addView(statusText)

        cardView.addView(layout)

        // The holder keeps the three TextViews so bind needs no view lookups.
        return JobViewHolder(cardView, addressText, customerText, statusText)
    }

    override fun onBindViewHolder(holder: JobViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class JobDiffCallback : DiffUtil.ItemCallback<Job>() {
        /**
         * Elvis binds tighter than ==, so each side's key is id, or jobId when id is null; for
         * example, old (null, "J7") matches new (null, "J7").
         */
        override fun areItemsTheSame(oldItem: Job, newItem: Job): Boolean =
            oldItem.id ?: oldItem.jobId == newItem.id ?: newItem.jobId

        /**
         * Uses Job's equals, so a row is rebound only when equals reports a change.
         */
        override fun areContentsTheSame(oldItem: Job, newItem: Job): Boolean =
            oldItem == newItem
    }

    inner class JobViewHolder(
        private val cardView: MaterialCardView,
        private val addressText: TextView,
        private val customerText: TextView,
        private val statusText: TextView
    ) : RecyclerView.ViewHolder(cardView) {

        fun bind(job: Job) {
            addressText.text = job.physicalAddress ?: "No address"
            // A missing name part is left out, and trim drops the joining space when one name part
            // is empty.
            customerText.text = job.clientName ?: listOfNotNull(job.firstName, job.lastName).joinToString(" ").trim()

            val normalizedStatus = SiteStatus.normalize(job.jobStatus)

            val context = cardView.context
            // Only "done" and "in_process" get their own colours; any other value uses the
            // secondary text colour.
            val statusColor = when (normalizedStatus) {
                "done" -> UiColors.success(context)
                "in_process" -> UiColors.warning(context)
                else -> UiColors.secondaryText(context)
            }

            // These are set on every bind so a recycled card keeps nothing from the job it showed
            // before.
            cardView.setCardBackgroundColor(UiColors.surface(context))
            cardView.strokeWidth = 0
            addressText.setTextColor(UiColors.primaryText(context))
            customerText.setTextColor(UiColors.secondaryText(context))
            statusText.text = "● ${SiteStatus.label(normalizedStatus)}"
            statusText.setTextColor(statusColor)
            statusText.visibility = View.VISIBLE

            // Listeners are replaced on each bind so they capture the current job.
            cardView.setOnClickListener {
                onJobClick(job)
            }
            cardView.setOnLongClickListener {
                onJobLongClick(job)
                // Returning true marks the long press as handled.
                true
            }
        }
    }
}
