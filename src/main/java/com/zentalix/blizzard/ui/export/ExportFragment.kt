/*
 * Shows a static notice telling field users that route sheets, site sheets and client lists come
 * from the admin site's Reports area rather than this app. The view is built in code with no
 * layout resource: a vertical LinearLayout holding a bold title and a body paragraph, both colored
 * through UiColors for the current context. Nothing is loaded and nothing is interactive.
 */
package com.zentalix.blizzard.ui.export

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zentalix.blizzard.util.UiColors
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt_ExportFragment is the Hilt-generated base class that this annotation form requires as the
 * explicit superclass.
 */
@AndroidEntryPoint(Fragment::class)
class ExportFragment : Hilt_ExportFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // Padding and margins are raw pixel values, not dp, so their on-screen size varies
            // with screen density.
            setPadding(32, 32, 32, 32)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        root.addView(TextView(requireContext()).apply {
            text = "Exports moved to admin"
            textSize = 22f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(UiColors.primaryText(context))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 16) }
        })
        root.addView(TextView(requireContext()).apply {
            text = "Route sheets, site sheets, and client lists are generated from " +
                "Groundwork admin → Reports. They are not available in the field app.\n\n" +
                "Open your company admin site on a computer to download PDFs and CSVs."
            textSize = 15f
            setTextColor(UiColors.secondaryText(context))
        })
        return root
    }
}
