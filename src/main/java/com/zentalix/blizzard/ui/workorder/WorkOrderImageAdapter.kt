/*
 * Shows photo thumbnails for a list of file paths, building each cell in code with an image and a
 * Remove label. Glide loads each path, and Remove passes the path back to the owner. The cell
 * disappears only when the owner submits a new list. Diffing compares paths, so a path is both the
 * identity and the content of an item.
 */
package com.zentalix.blizzard.ui.workorder

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/** The work order's photos, by file path, each with a Remove button. */
class WorkOrderImageAdapter(
    private val onRemove: (String) -> Unit
) : ListAdapter<String, WorkOrderImageAdapter.ImageViewHolder>(PathDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        // Converts 100 dp to pixels, e.g. 300 px at density 3.0, and uses it as the cell and image
        // height.
        val size = (100 * parent.context.resources.displayMetrics.density).toInt()
        val frame = FrameLayout(parent.context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
                .apply { setMargins(4, 4, 4, 4) }
        }
        val imageView = ImageView(parent.context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        val removeButton = TextView(parent.context).apply {
            text = "Remove"
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xCC000000.toInt())
            setPadding(8, 4, 8, 4)
        }
        frame.addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size))
        frame.addView(removeButton)
        return ImageViewHolder(frame, imageView, removeButton)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val path = getItem(position)
        Glide.with(holder.imageView.context)
            .load(path)
            .placeholder(android.R.drawable.ic_menu_gallery)
            .error(android.R.drawable.ic_menu_report_image)
            .into(holder.imageView)
        // The listener is set on every bind, because a recycled holder would otherwise remove its
        // previous path.
        holder.removeButton.setOnClickListener { onRemove(path) }
    }

    class ImageViewHolder(
        frame: FrameLayout,
        val imageView: ImageView,
        val removeButton: TextView
    ) : RecyclerView.ViewHolder(frame)

    class PathDiffCallback : DiffUtil.ItemCallback<String>() {
        /**
         * Equal strings count as the same item, so a file replaced at the same path is not redrawn
         * by diffing.
         */
        override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
    }
}
