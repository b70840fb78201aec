/*
 * RecyclerView adapter that builds each supply row in code as a Material card wrapping a vertical
 * LinearLayout, with no inflated layout. onCreateViewHolder makes the empty card and its
 * container. The holder's init then adds five child views once, so a recycled holder never gains
 * duplicate children. bind only rewrites their text, colors and the button listener. ListAdapter
 * compares each newly submitted list with SupplyDiffCallback, matching rows by id and rebinding a
 * row when the supply is no longer equal to the old one.
 */
package com.zentalix.blizzard.ui.supplies

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zentalix.blizzard.data.model.Supply
import com.zentalix.blizzard.util.BrandUi
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

class SuppliesAdapter(
    private val onItemClick: (Supply) -> Unit
) : ListAdapter<Supply, SuppliesAdapter.SupplyViewHolder>(SupplyDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupplyViewHolder {
        val cardView = MaterialCardView(parent.context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // These margins, and the padding below, are raw pixel values, so their on-screen
                // size varies with screen density.
                setMargins(16, 8, 16, 8)
            }
            radius = 8f
            cardElevation = 2f
            setCardBackgroundColor(UiColors.surface(parent.context))
            isClickable = true
            isFocusable = true
        }

        val container = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // The container is handed to the holder directly, so it can add its children without
        // searching the card's views.
        cardView.addView(container)
        return SupplyViewHolder(cardView, container)
    }

    override fun onBindViewHolder(holder: SupplyViewHolder, position: Int) {
        holder.bind(getItem(position), onItemClick)
    }

    class SupplyViewHolder(
        itemView: MaterialCardView,
        private val container: LinearLayout
    ) : RecyclerView.ViewHolder(itemView) {

        private val titleText = TextView(itemView.context).apply {
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(UiColors.primaryText(context))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        private val typeText = TextView(itemView.context).apply {
            textSize = 14f
            setTextColor(UiColors.secondaryText(context))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 4, 0, 0)
            }
        }

        /**
         * No fixed text color is set here, because bind picks one on every call based on the
         * inventory level.
         */
        private val inventoryText = TextView(itemView.context).apply {
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 8, 0, 0)
            }
        }

        private val addressText = TextView(itemView.context).apply {
            textSize = 12f
            setTextColor(UiColors.tertiaryText(context))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 4, 0, 0)
            }
        }

        private val actionButton = MaterialButton(itemView.context).apply {
            text = "Log Removal"
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 12, 0, 0)
            }
        }

        /**
         * The order of these calls sets the top-to-bottom order of the views in the card.
         */
        init {
            container.addView(titleText)
            container.addView(typeText)
            container.addView(inventoryText)
            container.addView(addressText)
            container.addView(actionButton)
        }

        fun bind(supply: Supply, onItemClick: (Supply) -> Unit) {
            titleText.text = supply.locationName
            // The type is trimmed, a blank result becomes "Material", and only a lowercase first
            // letter is titlecased. For example, "  gravel " becomes "Gravel", and "   " becomes
            // "Material".
            typeText.text = supply.supplyType
                .trim()
                .ifBlank { "Material" }
                .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

            val unit = BrandUi.inventoryUnitLabel(supply.unit)
            // Any amount below 1 gets the error color and 1 or more gets the success color. For
            // example, 0.99 shows as error and 1.0 as success.
            val inventoryColor = if (supply.currentInventoryTons < 1) {
                UiColors.error(itemView.context)
            } else {
                UiColors.success(itemView.context)
            }
            // The format rounds to two decimals using the default locale, so 3.456 shows as "On
            // hand: 3.46" followed by the unit label. Some locales use a comma as the decimal
            // separator instead.
            inventoryText.text = "On hand: ${"%.2f".format(supply.currentInventoryTons)} $unit"
            inventoryText.setTextColor(inventoryColor)

            // Only null parts are dropped, so empty strings would still be joined. For example,
            // "12 Main St", a null city, "TX" and "75001" give "12 Main St, TX, 75001".
            val addressParts = listOfNotNull(
                supply.locationAddress,
                supply.locationCity,
                supply.locationState,
                supply.locationZip
            )

            addressText.text = if (addressParts.isNotEmpty()) addressParts.joinToString(", ") else "No address provided"

            // The listener is replaced on every bind, so a recycled holder reports the supply it
            // currently shows. Only the button calls onItemClick, and the card itself has no
            // listener.
            actionButton.setOnClickListener { onItemClick(supply) }
        }
    }

    class SupplyDiffCallback : DiffUtil.ItemCallback<Supply>() {
        override fun areItemsTheSame(oldItem: Supply, newItem: Supply): Boolean {
            // The id decides whether two entries are the same row, which lets DiffUtil detect
            // moves instead of removing and re-adding rows.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Supply, newItem: Supply): Boolean {
            // Equality decides whether the row must be rebound, so any change to a field compared
            // by == refreshes it.
            return oldItem == newItem
        }
    }
}
