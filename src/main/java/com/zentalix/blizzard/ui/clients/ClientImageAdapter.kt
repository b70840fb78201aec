/*
 * Shows client images as cards built entirely in code, with no inflated layout. Each card holds a
 * vertical LinearLayout with a cropped image, a description line and, when canDelete is set, a red
 * "Delete" text. ListAdapter diffs each submitted list with ImageDiffCallback, matching rows by id
 * and comparing them by equality. On binding, the holder loads imagePath with Glide using stock
 * placeholder and error drawables. It routes card taps to onImageClick and Delete taps to
 * onImageDelete. The holder finds the delete text by its position, so the child order set in
 * onCreateViewHolder must stay image, description, delete.
 */
package com.zentalix.blizzard.ui.clients

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zentalix.blizzard.data.model.ClientImage
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView

/**
 * Adapter for client images in view/edit mode
 */
class ClientImageAdapter(
    private val onImageClick: (ClientImage) -> Unit,
    private val onImageDelete: (ClientImage) -> Unit,
    private val canDelete: Boolean
) : ListAdapter<ClientImage, ClientImageAdapter.ImageViewHolder>(ImageDiffCallback()) {

    /**
     * Every call builds a new view tree, so each holder owns its own card, image and description
     * views.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val cardView = MaterialCardView(parent.context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // These margins and the padding below are raw pixels, not dp, unlike the image
                // height.
                val margin = 8
                setMargins(margin, margin, margin, margin)
            }
            radius = 8f
            cardElevation = 2f
        }

        val layout = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val imageView = ImageView(parent.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (200 * parent.context.resources.displayMetrics.density).toInt()
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
        }

        val descriptionView = TextView(parent.context).apply {
            textSize = 12f
            setPadding(8, 8, 8, 8)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // The order of these addView calls matters, because bind looks up the delete text at child
        // index 2.
        layout.addView(imageView)
        layout.addView(descriptionView)

        // Add delete button if editing is allowed
        if (canDelete) {
            val deleteButton = TextView(parent.context).apply {
                text = "Delete"
                textSize = 12f
                // 0xFFFF0000 is opaque red in ARGB. It is a Long literal above Int range, so toInt
                // keeps the bits and gives -65536.
                setTextColor(0xFFFF0000.toInt())
                setPadding(8, 8, 8, 8)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            layout.addView(deleteButton)
        }

        cardView.addView(layout)

        // The holder receives the callbacks and canDelete directly, so bind needs no reference
        // back to the adapter.
        return ImageViewHolder(
            cardView, 
            imageView, 
            descriptionView, 
            onImageClick, 
            onImageDelete,
            canDelete
        )
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class ImageViewHolder(
        private val cardView: MaterialCardView,
        private val imageView: ImageView,
        private val descriptionView: TextView,
        private val onImageClick: (ClientImage) -> Unit,
        private val onImageDelete: (ClientImage) -> Unit,
        private val canDelete: Boolean
    ) : RecyclerView.ViewHolder(cardView) {

        /**
         * Runs again each time a recycled holder is reused, and it replaces the listeners so they
         * capture the current image rather than an earlier one.
         */
        fun bind(image: ClientImage) {
            // Load image with Glide
            Glide.with(imageView.context)
                .load(image.imagePath)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_report_image)
                .into(imageView)

            // A null description is shown as empty text, which also clears any text left from an
            // earlier item.
            descriptionView.text = image.description ?: ""

            cardView.setOnClickListener {
                onImageClick(image)
            }

            // Setup delete button click listener if it exists
            if (canDelete) {
                // The cast relies on the structure built in onCreateViewHolder; the safe cast on
                // the next line leaves the listener unset if index 2 is not a TextView.
                val layout = cardView.getChildAt(0) as LinearLayout
                val deleteButton = layout.getChildAt(2) as? TextView // Delete button is third child
                deleteButton?.setOnClickListener {
                    onImageDelete(image)
                }
            }
        }
    }

    class ImageDiffCallback : DiffUtil.ItemCallback<ClientImage>() {
        override fun areItemsTheSame(oldItem: ClientImage, newItem: ClientImage): Boolean {
            // Rows with the same id count as the same item, so DiffUtil updates or moves a row
            // instead of removing it and inserting it again.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ClientImage, newItem: ClientImage): Boolean {
            // Uses ClientImage's equals; when this returns false, the row is rebound with the new
            // item.
            return oldItem == newItem
        }
    }
}
