/*
 * Shows service requests as cards built entirely in code, with no XML layouts. The ListAdapter
 * diffs each submitted list with ServiceRequestDiffCallback and rebinds only the changed rows.
 * onCreateViewHolder builds a card whose container always starts with four fixed children. bind
 * fills the texts, removes any extra children left from an earlier item, may add a services line,
 * and rebuilds the action buttons from the status. Button taps go to the two lambdas passed to the
 * constructor.
 */
package com.zentalix.blizzard.ui.servicerequests

import android.graphics.Typeface
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zentalix.blizzard.data.model.ServiceRequest
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.card.MaterialCardView

/**
 * The two callbacks receive the ServiceRequest of the tapped card; the adapter itself changes no
 * data.
 */
class ServiceRequestsAdapter(
    private val onAcknowledgeClick: (ServiceRequest) -> Unit,
    private val onCompleteClick: (ServiceRequest) -> Unit
) : ListAdapter<ServiceRequest, ServiceRequestsAdapter.ServiceRequestViewHolder>(ServiceRequestDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceRequestViewHolder {
        // Create card view programmatically
        val cardView = MaterialCardView(parent.context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // setMargins and setPadding take raw pixels, so these spacings are not scaled by
                // screen density.
                setMargins(16, 8, 16, 8)
            }
            radius = 8f
            cardElevation = 2f
            setCardBackgroundColor(UiColors.surface(context))
            isClickable = true
            isFocusable = true
        }
        
        val context = parent.context
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(16, 16, 16, 16)
        }
        
        val titleText = TextView(context).apply {
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            setTextColor(UiColors.primaryText(context))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        
        val subtitleText = TextView(context).apply {
            textSize = 14f
            setTextColor(UiColors.secondaryText(context))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 4, 0, 0)
            }
        }
        
        val statusText = TextView(parent.context).apply {
            textSize = 12f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 8, 0, 0)
            }
        }
        
        val buttonContainer = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 8, 0, 0)
            }
        }
        
        // The order matters: bind treats indices 0 to 3 as title, subtitle, status and buttons,
        // and removes everything from index 4 on.
        container.addView(titleText)
        container.addView(subtitleText)
        container.addView(statusText)
        container.addView(buttonContainer)
        cardView.addView(container)
        
        // The holder keeps direct references to the child views, so bind never has to look them
        // up.
        return ServiceRequestViewHolder(cardView, container, titleText, subtitleText, statusText, buttonContainer)
    }

    override fun onBindViewHolder(holder: ServiceRequestViewHolder, position: Int) {
        val item = getItem(position)
        // Logs once for every bind, including each rebind of a recycled holder.
        Log.d("ServiceRequestsAdapter", "Binding item at position $position: ${item.id}, status: ${item.status}")
        holder.bind(item, onAcknowledgeClick, onCompleteClick)
    }
    
    /**
     * This override only adds logging around the ListAdapter count. RecyclerView queries the count
     * often, so this log can be frequent.
     */
    override fun getItemCount(): Int {
        val count = super.getItemCount()
        Log.d("ServiceRequestsAdapter", "Item count: $count")
        return count
    }

    class ServiceRequestViewHolder(
        private val cardView: MaterialCardView,
        private val container: LinearLayout,
        private val titleText: TextView,
        private val subtitleText: TextView,
        private val statusText: TextView,
        private val buttonContainer: LinearLayout
    ) : RecyclerView.ViewHolder(cardView) {

        fun bind(
            request: ServiceRequest,
            onAcknowledgeClick: (ServiceRequest) -> Unit,
            onCompleteClick: (ServiceRequest) -> Unit
        ) {
            // Set title
            val clientName = request.clientName ?: listOfNotNull(request.firstName, request.lastName).joinToString(" ").ifEmpty { "Unknown" }
            val jobName = request.jobName ?: request.physicalAddress ?: "Unknown site"
            // A non-null clientName is used as is, even when empty. Otherwise the first and last
            // names are joined: firstName "Ana" with a null lastName gives "Ana", and both null
            // gives "Unknown". jobName falls back to physicalAddress, then to "Unknown site".
            titleText.text = "$clientName - $jobName"
            
            // Set subtitle
            val address = listOfNotNull(
                request.physicalAddress,
                request.physicalCity,
                request.physicalState,
                request.physicalZip
            ).joinToString(", ")
            // Null parts are skipped, but empty strings are not. City "Reno" and state "NV" with
            // the rest null gives "Reno, NV". If all four parts are null, "No address" is shown.
            subtitleText.text = address.ifEmpty { "No address" }
            
            // Set status
            val ctx = cardView.context
            // Matching is exact and case-sensitive, so "Pending" gets the tertiary colour. The
            // label is upper-cased only for display.
            val statusColor = when (request.status) {
                "pending" -> UiColors.warning(ctx)
                "processing" -> UiColors.accent(ctx)
                "completed" -> UiColors.success(ctx)
                else -> UiColors.tertiaryText(ctx)
            }
            statusText.text = "Status: ${request.status.uppercase()}"
            statusText.setTextColor(statusColor)
            
            // Remove any service info text views (keep only title, subtitle, status, buttons)
            val viewCount = container.childCount
            // A recycled holder may still hold the services line from its previous item. Trimming
            // back to four children stops these lines from piling up on each rebind.
            if (viewCount > 4) { // Keep title, subtitle, status, buttonContainer
                container.removeViews(4, viewCount - 4)
            }
            
            // Add service count info if available
            if (request.serviceCount > 0) {
                val servicesText = TextView(ctx).apply {
                    // For example, serviceCount 3 and totalAmount 42.5 give "3 service(s) - Total:
                    // $42.50", and a null total shows $0.00. String.format uses the default
                    // locale, so the decimal separator can differ.
                    text = "${request.serviceCount} service(s) - Total: $${String.format("%.2f", request.totalAmount ?: 0.0)}"
                    textSize = 12f
                    setTextColor(UiColors.tertiaryText(ctx))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        setMargins(0, 4, 0, 0)
                    }
                }
                container.addView(servicesText)
            }
            
            // Create buttons dynamically
            buttonContainer.removeAllViews()
            // Resulting buttons: "pending" gets both buttons, any other status except "completed"
            // gets only Mark Complete, and "completed" gets none. Width 0 with weight 1 splits the
            // row evenly between the buttons shown.
            if (request.status == "pending") {
                val acknowledgeBtn = Button(cardView.context).apply {
                    text = "Acknowledge"
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    ).apply {
                        setMargins(0, 0, 8, 0)
                    }
                    // The listener captures the request bound now. The next bind removes the
                    // buttons first, so an older listener cannot fire for a reused card.
                    setOnClickListener { onAcknowledgeClick(request) }
                }
                buttonContainer.addView(acknowledgeBtn)
            }
            if (request.status != "completed") {
                val completeBtn = Button(cardView.context).apply {
                    text = "Mark Complete"
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                    setOnClickListener { onCompleteClick(request) }
                }
                buttonContainer.addView(completeBtn)
            }
        }
    }

    /**
     * Lets ListAdapter work out inserts, removals, moves and changes between successive submitted
     * lists.
     */
    class ServiceRequestDiffCallback : DiffUtil.ItemCallback<ServiceRequest>() {
        override fun areItemsTheSame(oldItem: ServiceRequest, newItem: ServiceRequest): Boolean {
            // Rows are matched by id alone, so two entries with the same id count as one row for
            // move and change detection.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ServiceRequest, newItem: ServiceRequest): Boolean {
            // Uses ServiceRequest.equals. Any difference it detects, such as a status change,
            // rebinds the row and rebuilds its buttons.
            return oldItem == newItem
        }
    }
}
