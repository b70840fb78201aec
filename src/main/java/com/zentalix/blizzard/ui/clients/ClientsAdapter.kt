/*
 * Shows a list of clients as cards that are built in code rather than from XML layouts. The
 * ListAdapter takes each submitted list and uses ClientDiffCallback to decide which rows need
 * rebinding. onCreateViewHolder makes a card around an empty vertical LinearLayout. The view
 * holder fills that layout with its text views once, and after that bind only changes their text
 * and visibility. A tap on a card goes through the holder's stored current client to the
 * onItemClick lambda given to the adapter.
 */
package com.zentalix.blizzard.ui.clients

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.util.ClientLabels
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.card.MaterialCardView

/**
 * Every holder shares this single callback, which receives the client most recently bound to the
 * tapped card.
 */
class ClientsAdapter(
    private val onItemClick: (Client) -> Unit
) : ListAdapter<Client, ClientsAdapter.ClientViewHolder>(ClientDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClientViewHolder {
        val cardView =
            MaterialCardView(parent.context).apply {
                layoutParams =
                    ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // setMargins and setPadding take raw pixel values rather than dp, so these
                        // gaps look different at different screen densities.
                        setMargins(16, 8, 16, 8)
                    }
                radius = 8f
                cardElevation = 2f
                setCardBackgroundColor(UiColors.surface(parent.context))
                isClickable = true
                isFocusable = true
            }

        val layout = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        cardView.addView(layout)

        // The inner layout is passed in separately so the holder can add its rows directly,
        // without looking through the card's children.
        return ClientViewHolder(cardView, layout, onItemClick)
    }

    override fun onBindViewHolder(holder: ClientViewHolder, position: Int) {
        // getItem reads from the list most recently given to submitList.
        holder.bind(getItem(position))
    }

    class ClientViewHolder(
        private val cardView: MaterialCardView,
        private val layout: LinearLayout,
        private val onItemClick: (Client) -> Unit
    ) : RecyclerView.ViewHolder(cardView) {
        private val clientName: TextView
        private val phone: TextView
        private val email: TextView
        private val accountType: TextView
        private val route: TextView
        private val jobCount: TextView
        /**
         * Holds the client from the latest bind, so the click listener set once in init reports
         * whichever client the recycled card shows now. It is null only before the first bind, and
         * taps are ignored until then.
         */
        private var currentClient: Client? = null

        /**
         * Views are added in the order name, phone, email, then the horizontal info row, and that
         * order sets their top-to-bottom order on the card.
         */
        init {
            val context = cardView.context

            clientName =
                TextView(context).apply {
                    textSize = 20f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(com.zentalix.blizzard.util.UiColors.primaryText(context))
                    layoutParams =
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                }
            layout.addView(clientName)

            phone =
                TextView(context).apply {
                    textSize = 16f
                    setTextColor(com.zentalix.blizzard.util.UiColors.secondaryText(context))
                    layoutParams =
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            setMargins(0, 4, 0, 0)
                        }
                }
            layout.addView(phone)

            email =
                TextView(context).apply {
                    textSize = 16f
                    setTextColor(com.zentalix.blizzard.util.UiColors.secondaryText(context))
                    layoutParams =
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            setMargins(0, 4, 0, 0)
                        }
                }
            layout.addView(email)

            val infoRow =
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams =
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            setMargins(0, 4, 0, 0)
                        }
                }

            // Each of the three info row views has width 0 and weight 1, so the row splits into
            // three equal columns whatever the text length.
            accountType =
                TextView(context).apply {
                    textSize = 14f
                    setTextColor(com.zentalix.blizzard.util.UiColors.tertiaryText(context))
                    layoutParams =
                        LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                }
            infoRow.addView(accountType)

            route =
                TextView(context).apply {
                    textSize = 14f
                    setTextColor(com.zentalix.blizzard.util.UiColors.tertiaryText(context))
                    layoutParams =
                        LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                }
            infoRow.addView(route)

            jobCount =
                TextView(context).apply {
                    textSize = 14f
                    setTextColor(com.zentalix.blizzard.util.UiColors.accent(context))
                    layoutParams =
                        LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                }
            infoRow.addView(jobCount)

            layout.addView(infoRow)

            // The listener is set once per holder rather than on every bind, so rebinding a
            // recycled row needs no new listener.
            cardView.setOnClickListener {
                currentClient?.let { onItemClick(it) }
            }
        }

        fun bind(client: Client) {
            currentClient = client
            clientName.text = ClientLabels.displayName(client)

            // The first non-null of cell phone, phone and home phone wins. A blank cell phone is
            // not skipped, so cellPhone "" with phone "555" hides the phone line completely.
            val phoneValue = client.cellPhone ?: client.phone ?: client.homePhone
            // The "-" text is never seen, because the view is hidden whenever the value is null or
            // blank.
            phone.text = phoneValue?.takeIf { it.isNotBlank() } ?: "-"
            phone.visibility = if (!phoneValue.isNullOrBlank()) View.VISIBLE else View.GONE

            val emailValue = client.email
            email.text = emailValue?.takeIf { it.isNotBlank() } ?: "-"
            email.visibility = if (!emailValue.isNullOrBlank()) View.VISIBLE else View.GONE

            // accountType is set to GONE, so it takes no space and the route and site count share
            // the row.
            accountType.visibility = View.GONE
            // Client route first, then the first job not marked inactive, then any job
            val routeText = client.route ?: client.jobs?.firstOrNull { it.isActive != 0 }?.route ?: client.jobs?.firstOrNull()?.route
            route.text = "Route: ${routeText ?: "No route"}"

            // Only isActive null or 1 counts here, so a value such as 2 can be picked for the
            // route above yet is left out of this count. Jobs with isActive null, 1 and 0 give "2
            // sites", and a null job list gives "No sites".
            val siteCount = client.jobs?.count { it.isActive == null || it.isActive == 1 } ?: 0
            val siteLabel = when (siteCount) {
                0 -> "No sites"
                1 -> "1 site"
                else -> "$siteCount sites"
            }
            jobCount.text = siteLabel
        }
    }

    class ClientDiffCallback : DiffUtil.ItemCallback<Client>() {
        /**
         * Rows are matched by id alone, so a client whose fields change keeps its row and is
         * rebound instead of being removed and inserted again.
         */
        override fun areItemsTheSame(oldItem: Client, newItem: Client): Boolean =
            oldItem.id == newItem.id

        /**
         * Uses Client's own equals, so whatever that compares decides whether a matched row is
         * rebound.
         */
        override fun areContentsTheSame(oldItem: Client, newItem: Client): Boolean =
            oldItem == newItem
    }
}
