/*
 * Shows messages as two-line rows, each with a sender name as the title and a subtitle built from
 * subject, body preview, type and date. ListAdapter takes each new list and uses
 * MessageDiffCallback to match rows and redraw only the ones that changed. onCreateViewHolder
 * inflates the platform two-line layout, and onBindViewHolder passes each item and the click
 * callback to MessageViewHolder.bind, which sets text, colours, typeface and the click listener.
 * Unread rows get a different background and a bold title.
 */
package com.zentalix.blizzard.ui.messages

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zentalix.blizzard.data.model.Message
import com.zentalix.blizzard.util.MessageDates
import com.zentalix.blizzard.util.UiColors
import java.util.Locale

class MessagesAdapter(
    private val onItemClick: (Message) -> Unit
) : ListAdapter<Message, MessagesAdapter.MessageViewHolder>(MessageDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(getItem(position), onItemClick)
    }

    /**
     * Row identity comes from id, so an edited message keeps its row. Content equality relies on
     * Message's equals, so a row is rebound whenever equals reports a difference.
     */
    class MessageDiffCallback : DiffUtil.ItemCallback<Message>() {
        override fun areItemsTheSame(oldItem: Message, newItem: Message): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Message, newItem: Message): Boolean {
            return oldItem == newItem
        }
    }

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These ids belong to the inflated two-line platform layout. If that layout is swapped for
         * one without them, the holder fails as soon as it is constructed.
         */
        private val titleText: TextView = itemView.findViewById(android.R.id.text1)!!
        private val subtitleText: TextView = itemView.findViewById(android.R.id.text2)!!

        fun bind(message: Message, onItemClick: (Message) -> Unit) {
            // Get sender name - prefer client name, then client first/last name, fallback to fromName, then fromContact
            val senderName = message.client?.clientName?.takeIf { it.isNotBlank() }
                ?: message.client?.let { client ->
                    listOfNotNull(client.firstName, client.lastName)
                        .joinToString(" ")
                        .trim()
                        .takeIf { it.isNotBlank() }
                }
                ?: message.fromName?.takeIf { it.isNotBlank() }
                ?: message.fromContact?.takeIf { it.isNotBlank() }
                ?: "Unidentified sender"

            titleText.text = senderName

            val context = itemView.context
            // Only the status strings "received" and "unread" count as unread. Any other value,
            // including null, renders as read.
            val isUnread = message.status == "received" || message.status == "unread"
            val cardColor = if (isUnread) {
                UiColors.chipBackground(context)
            } else {
                UiColors.surface(context)
            }

            itemView.setBackgroundColor(cardColor)
            titleText.setTextColor(UiColors.primaryText(context))
            subtitleText.setTextColor(UiColors.secondaryText(context))

            // Both branches are needed because recycled holders keep the previous row's typeface;
            // otherwise a read row could stay bold.
            if (isUnread) {
                titleText.setTypeface(null, Typeface.BOLD)
            } else {
                titleText.setTypeface(null, Typeface.NORMAL)
            }

            // Format date
            val displayDate = MessageDates.display(message.receivedAt ?: "")

            // Get a preview of the message body
            val messageBody = message.messageBody ?: ""
            // Example: a 250-character body shows its first 100 characters plus "...", 103 in
            // total, while a body of exactly 100 is shown whole.
            val maxLength = 100
            val bodyPreview = if (messageBody.length > maxLength) {
                messageBody.substring(0, maxLength) + "..."
            } else {
                messageBody
            }

            // Build subtitle
            val parts = listOf(
                message.subject?.takeIf { it.isNotBlank() },
                bodyPreview,
                listOfNotNull(
                    message.messageType?.uppercase(Locale.getDefault()),
                    displayDate
                ).joinToString(" \u00b7 ")
            )
            // Null and blank parts are dropped before joining. Example: no subject, body "Hello",
            // type "email" and date D gives "Hello • EMAIL · D". With no type and a blank date,
            // the third part is blank and is dropped too.
            subtitleText.text = parts
                .filterNotNull()
                .filter { it.isNotBlank() }
                .joinToString(" \u2022 ")

            // The listener is replaced on every bind so that a recycled row reports the message it
            // currently shows.
            itemView.setOnClickListener { onItemClick(message) }
        }
    }
}
