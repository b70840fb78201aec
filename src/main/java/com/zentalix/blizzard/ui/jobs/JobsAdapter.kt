/*
 * Shows jobs as clickable cards in a RecyclerView, building every view in code rather than from
 * layout resources. The owner submits JobItem lists through ListAdapter, and JobDiffCallback
 * matches old and new rows by job key plus route. onBindViewHolder hands each row its item and the
 * shared set of pending job ids to JobViewHolder.bind. That method fills the text fields and works
 * out a price total from the job quote or its services. setPendingJobIds swaps the shared set and
 * forces every visible row to rebind, so each sync hint is re-evaluated.
 */
package com.zentalix.blizzard.ui.jobs

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.util.BrandUi
import com.zentalix.blizzard.util.ClientLabels
import com.zentalix.blizzard.util.SiteStatus
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.card.MaterialCardView

class JobsAdapter(
    private val onItemClick: (Job) -> Unit,
    private val onJobMoved: (Int, Int) -> Unit
) : ListAdapter<JobsFragment.JobItem, JobsAdapter.JobViewHolder>(JobDiffCallback()) {

    /**
     * Keys of jobs with changes not yet synced. Each bind reads this set and compares it with the
     * job's jobId, or with its id when jobId is null.
     */
    private var pendingJobIds: Set<Int> = emptySet()

    fun setPendingJobIds(ids: Set<Int>) {
        // Set equality means a new set with the same contents causes no redraw. Any real change
        // rebinds all rows, because any row's hint may have flipped.
        if (ids == pendingJobIds) return
        pendingJobIds = ids
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobViewHolder {
        // Each holder gets its own card, and the card is reused across many bindings. Only bind
        // changes it after creation.
        val cardView = MaterialCardView(parent.context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // These margins and the padding below are raw pixels, not dp, so spacing varies
                // with screen density.
                setMargins(16, 8, 16, 8)
            }
            radius = 8f
            cardElevation = 2f
            setCardBackgroundColor(UiColors.surface(context))
            isClickable = true
            isFocusable = true
        }

        val layout = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        cardView.addView(layout)

        // The inner layout is passed along so the holder can add its text views to it once, in
        // init.
        return JobViewHolder(cardView, layout, onItemClick)
    }

    override fun onBindViewHolder(holder: JobViewHolder, position: Int) {
        val jobItem = getItem(position)
        // position + 1 is passed as a one-based number, but bind does not use it.
        holder.bind(jobItem, position + 1, pendingJobIds)
    }

    class JobDiffCallback : DiffUtil.ItemCallback<JobsFragment.JobItem>() {
        override fun areItemsTheSame(oldItem: JobsFragment.JobItem, newItem: JobsFragment.JobItem): Boolean {
            // The key is jobId when present, otherwise id, so jobId null with id 7 gives key 7.
            // The route must also match, so the same job under another route counts as a different
            // row.
            val oldId = oldItem.job.jobId ?: oldItem.job.id
            val newId = newItem.job.jobId ?: newItem.job.id
            return oldId == newId && oldItem.route == newItem.route
        }

        override fun areContentsTheSame(oldItem: JobsFragment.JobItem, newItem: JobsFragment.JobItem): Boolean {
            // This relies on JobItem's equals. A false result rebinds the row in place instead of
            // treating it as a removal and an insertion.
            return oldItem == newItem
        }
    }

    class JobViewHolder(
        private val cardView: MaterialCardView,
        private val layout: LinearLayout,
        private val onItemClick: (Job) -> Unit
    ) : RecyclerView.ViewHolder(cardView) {
        
        private val address: TextView
        private val syncHint: TextView
        private val clientName: TextView
        private val route: TextView
        private val services: TextView
        private val price: TextView
        /**
         * bind updates this so a click reports the job the card shows now, not the one it held
         * when it was created.
         */
        private var currentItem: JobsFragment.JobItem? = null

        init {
            val ctx = cardView.context
            address = TextView(ctx).apply {
                textSize = 20f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(UiColors.primaryText(ctx))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            layout.addView(address)

            // Starts hidden. bind shows it only for pending jobs.
            syncHint = TextView(ctx).apply {
                textSize = 12f
                setTextColor(UiColors.accent(ctx))
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 2, 0, 0) }
            }
            layout.addView(syncHint)

            clientName = TextView(ctx).apply {
                textSize = 16f
                setTextColor(UiColors.secondaryText(ctx))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 4, 0, 0) }
            }
            layout.addView(clientName)

            route = TextView(ctx).apply {
                textSize = 14f
                setTextColor(UiColors.tertiaryText(ctx))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 4, 0, 0) }
            }
            layout.addView(route)

            val bottomRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 8, 0, 0) }
            }

            services = TextView(ctx).apply {
                textSize = 14f
                setTextColor(UiColors.chipText(ctx))
                setPadding(8, 4, 8, 4)
                background = ColorDrawable(UiColors.chipBackground(ctx))
                // A width of 0 with weight 1 on both services and price splits the bottom row
                // evenly between them.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            bottomRow.addView(services)

            price = TextView(ctx).apply {
                textSize = 16f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(UiColors.success(ctx))
                gravity = android.view.Gravity.END
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            bottomRow.addView(price)

            layout.addView(bottomRow)

            // The listener is set once per holder. Until the first bind, currentItem is null and
            // clicks do nothing.
            cardView.setOnClickListener {
                currentItem?.let { onItemClick(it.job) }
            }
        }

        fun bind(item: JobsFragment.JobItem, @Suppress("UNUSED_PARAMETER") position: Int, pendingIds: Set<Int>) {
            currentItem = item
            
            address.text = item.job.physicalAddress ?: "-"

            // This uses the same key rule as the diff callback. If both ids are null, the hint
            // stays hidden.
            val jobKey = item.job.jobId ?: item.job.id
            if (jobKey != null && jobKey in pendingIds) {
                syncHint.visibility = View.VISIBLE
                syncHint.text = "Pending sync. Saved on this device"
            } else {
                syncHint.visibility = View.GONE
            }

            // Without a client name it joins first and last name. If both are null, trim leaves an
            // empty string.
            clientName.text = item.job.clientName
                ?: "${item.job.firstName ?: ""} ${item.job.lastName ?: ""}".trim()

            // The route and the status label are joined by a middle dot.
            route.text = "${item.route} \u00b7 ${SiteStatus.label(item.job.jobStatus)}"

            var calculatedTotal = 0.0
            var hasPrice = false
            val serviceList = mutableListOf<String>()

            // A job-level quote seeds the total. Service prices below are added only when the
            // total was absent or 0.0 before the first service.
            item.job.estimatedQuote?.let {
                calculatedTotal = it
                hasPrice = true
            }
            // A job quote of 120 gives false, so services then only add labels. A quote of 0.0
            // gives true, and service prices are added to 0.
            val sumServices = !hasPrice || calculatedTotal == 0.0

            if (!item.job.services.isNullOrEmpty()) {
                item.job.services.forEach { svc ->
                    if ((svc.enabled ?: 1) == 0) return@forEach
                    val label = ClientLabels.serviceLabel(svc.serviceType)
                    // Labels are de-duplicated, so two services with the same type show one label
                    // but both prices still add up.
                    if (!serviceList.contains(label)) {
                        serviceList.add(label)
                    }
                    // The check was made once, before the loop, so with no job quote services of 40
                    // then 25 give 65.
                    if (sumServices) {
                        // A service's own quote takes priority. Only when it is null are the three
                        // invoice prices added, so plow 30, de-ice 10 and no shovel price give 40.
                        svc.estimatedQuote?.let {
                            calculatedTotal += it
                            hasPrice = true
                        } ?: run {
                            svc.invoicePlowPrice?.let {
                                calculatedTotal += it
                                hasPrice = true
                            }
                            svc.invoiceDeicePrice?.let {
                                calculatedTotal += it
                                hasPrice = true
                            }
                            svc.invoiceShovelPrice?.let {
                                calculatedTotal += it
                                hasPrice = true
                            }
                        }
                    }
                }
            } else {
                // No services list: fall back to the job's own flags and prices
                if (BrandUi.isBlizzard) {
                    // Under the brand flag, the job's own flags supply the labels. Otherwise a job
                    // with no services shows "-" and a total taken only from its quote.
                    if (item.job.plowEnabled == 1) serviceList.add("Plow")
                    if (item.job.deiceEnabled == 1) serviceList.add("De-Ice")
                    if (item.job.shovelEnabled == 1) serviceList.add("Shovel")

                    // This is the same condition as sumServices, tested directly. Here the total
                    // can only come from the job quote.
                    if (!hasPrice || calculatedTotal == 0.0) {
                        item.job.invoicePlowPrice?.let {
                            calculatedTotal += it
                            hasPrice = true
                        }
                        item.job.invoiceDeicePrice?.let {
                            calculatedTotal += it
                            hasPrice = true
                        }
                        item.job.invoiceShovelPrice?.let {
                            calculatedTotal += it
                            hasPrice = true
                        }
                    }
                }
            }
            
            // An empty list, for example when every service is disabled, shows "-".
            val servicesText = if (serviceList.isNotEmpty()) {
                serviceList.joinToString(", ")
            } else {
                "-"
            }
            services.text = servicesText

            // A total of 0 or below shows "-" even when a price was found. For example, 65.0
            // becomes "$65.00". String.format uses the default locale, so the decimal separator
            // may not be a point.
            val priceText = if (hasPrice && calculatedTotal > 0) {
                "$${String.format("%.2f", calculatedTotal)}"
            } else {
                "-"
            }
            price.text = priceText
        }
    }
}
