/*
 * Shows one client's details on a screen built entirely in code: contact buttons, billing, notes,
 * active sites and, for users who may edit, edit and add-site controls. The client id comes from
 * the fragment arguments, and the view model is asked to load it in onCreate and again in every
 * onResume. Observers registered in onViewCreated rebuild the content each time a client arrives
 * and switch the progress bar from the loading and error signals. displayClient clears and refills
 * contentLayout through addSection, contactAction and siteCard, so it depends on onCreateView
 * having built that layout first.
 */
package com.zentalix.blizzard.ui.clients

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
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
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.zentalix.blizzard.R
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.ui.jobs.JobDetailFragment
import com.zentalix.blizzard.ui.jobs.JobEditFragment
import com.zentalix.blizzard.util.ClientLabels
import com.zentalix.blizzard.util.SessionManager
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Hilt generates the Hilt_ClientDetailFragment base class, which injects sessionManager when the
 * fragment attaches, so it is ready before onCreateView reads it.
 */
@AndroidEntryPoint(Fragment::class)
class ClientDetailFragment : Hilt_ClientDetailFragment() {

    /**
     * Scoped to this fragment and created on first access, which happens in onCreate.
     */
    private val viewModel: ClientDetailViewModel by viewModels()
    /**
     * canEdit() decides whether the edit button and the Add site button are added. It is checked
     * when the view is built and again on every displayClient.
     */
    @Inject lateinit var sessionManager: SessionManager

    // Client id from navigation args.
    private var currentClientId: Int = 0

    // The most recently shown client. Null until the first successful load.
    private var currentClient: Client? = null

    /**
     * Both views are assigned in onCreateView. The observers that touch them are registered in
     * onViewCreated, after these assignments.
     */
    private lateinit var contentLayout: LinearLayout
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 when the key is missing, and a null bundle also gives 0. Any id of 0 or
        // below skips loading in both onCreate and onResume.
        currentClientId = arguments?.getInt("client_id") ?: 0
        if (currentClientId > 0) {
            viewModel.loadClient(currentClientId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A FrameLayout root lets the floating edit button sit over the bottom-end corner of the
        // scrolling content.
        val rootLayout = android.widget.FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(UiColors.pageBackground(requireContext()))
        }

        val contentContainer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        progressBar = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
                topMargin = 20
            }
            visibility = View.GONE
        }
        contentContainer.addView(progressBar)

        // A height of 0 with weight 1 makes the scroll view fill whatever height the progress bar
        // leaves.
        val scrollView = ScrollView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }

        contentLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // The larger bottom padding leaves space below the last row, where the edit button
            // overlaps the content.
            setPadding(16, 16, 16, 96)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        scrollView.addView(contentLayout)
        contentContainer.addView(scrollView)
        rootLayout.addView(contentContainer)

        if (sessionManager.canEdit()) {
            rootLayout.addView(FloatingActionButton(requireContext()).apply {
                layoutParams = android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM or Gravity.END
                    setMargins(0, 0, 24, 24)
                }
                setImageResource(android.R.drawable.ic_menu_edit)
                contentDescription = "Edit client"
                // Taps do nothing until a client has loaded, because currentClient is null before
                // that.
                setOnClickListener { currentClient?.id?.let { navigateToEdit(it) } }
            })
        }

        return rootLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null client changes nothing on screen, but the progress bar is still hidden.
        viewModel.client.observe(viewLifecycleOwner) { client ->
            client?.let {
                currentClient = it
                displayClient(it)
            }
            progressBar.visibility = View.GONE
        }

        viewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
            }
        }

        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    /**
     * Reloading here refreshes the screen on return from the edit and site screens, which this
     * fragment opens with addToBackStack.
     */
    override fun onResume() {
        super.onResume()
        if (currentClientId > 0) {
            viewModel.loadClient(currentClientId)
        }
    }

    private fun displayClient(client: Client) {
        // Each load rebuilds the whole screen. Without clearing, every onResume would add another
        // copy of every section.
        contentLayout.removeAllViews()
        val ctx = requireContext()

        contentLayout.addView(TextView(ctx).apply {
            text = ClientLabels.displayName(client)
            textSize = 24f
            setTypeface(null, Typeface.BOLD)
            setTextColor(UiColors.primaryText(ctx))
            setPadding(0, 0, 0, 4)
        })

        // Contact actions for the client's phone and email, when present.
        val phone = (client.cellPhone ?: client.phone ?: client.homePhone)
            ?.takeIf { it.isNotBlank() }
        // The number is the first non-null value of cellPhone, phone and homePhone, and it is
        // dropped if that value is blank. ACTION_DIAL opens the dialer with the number filled in
        // and does not place the call.
        phone?.let { contactAction(ctx, "Call $it", Uri.fromParts("tel", it, null),
            Intent.ACTION_DIAL) }
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        client.email?.takeIf { it.isNotBlank() }?.let {
            contactAction(ctx, "Email $it", Uri.fromParts("mailto", it, null),
                Intent.ACTION_SENDTO)
        }

        // Billing and notes are shown only when present.
        val billingLine = listOfNotNull(
            client.billingAddress,
            listOfNotNull(client.billingCity, client.billingState, client.billingZip)
                .joinToString(" ").trim().takeIf { it.isNotEmpty() }
        ).joinToString(", ")
        // Example: address "12 Oak St", city "Troy", state null, zip "12180" gives "12 Oak St,
        // Troy 12180". If city, state and zip are all null, the inner part becomes null and only
        // the address is left. If everything is null, the line is empty and the section is
        // skipped.
        if (billingLine.isNotBlank()) {
            addSection("Billing")
            contentLayout.addView(TextView(ctx).apply {
                text = billingLine
                textSize = 14f
                setTextColor(UiColors.secondaryText(ctx))
                setPadding(0, 0, 0, 12)
            })
        }
        client.customerNotes?.takeIf { it.isNotBlank() }?.let {
            addSection("Notes")
            contentLayout.addView(TextView(ctx).apply {
                text = it
                textSize = 14f
                setTextColor(UiColors.secondaryText(ctx))
                setPadding(0, 0, 0, 12)
            })
        }

        // Sites list — every active site is tappable.
        addSection("Sites")
        // A null isActive counts as active. Any value other than null or 1 hides the site.
        val activeSites = client.jobs.orEmpty().filter { it.isActive == null || it.isActive == 1 }
        if (activeSites.isEmpty()) {
            contentLayout.addView(TextView(ctx).apply {
                text = "No sites yet"
                textSize = 14f
                setTextColor(UiColors.tertiaryText(ctx))
                setPadding(0, 4, 0, 12)
            })
        } else {
            // Cards appear in the order of client.jobs.
            activeSites.forEach { site -> contentLayout.addView(siteCard(ctx, site, client)) }
        }

        if (sessionManager.canEdit()) {
            contentLayout.addView(MaterialButton(ctx).apply {
                text = "Add site"
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 8, 0, 16) }
                // Opens JobEditFragment for this client with job_id set to 0. The back stack entry
                // returns here, and onResume then reloads.
                setOnClickListener {
                    val fragment = JobEditFragment().apply {
                        arguments = Bundle().apply {
                            putInt("client_id", client.id)
                            putInt("job_id", 0)
                        }
                    }
                    // If the fragment is no longer attached to an activity, the safe-call chain
                    // does nothing.
                    activity?.supportFragmentManager?.beginTransaction()
                        ?.replace(R.id.fragmentContainer, fragment)
                        ?.addToBackStack(null)
                        ?.commit()
                }
            })
        }
    }

    /**
     * Builds one tappable card showing a site's address, its route and its enabled services. A tap
     * calls openSite.
     */
    private fun siteCard(ctx: android.content.Context, site: Job, client: Client): View =
        MaterialCardView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 10) }
            radius = 12f
            cardElevation = 2f
            setCardBackgroundColor(UiColors.surface(ctx))
            isClickable = true
            isFocusable = true
            setOnClickListener { openSite(site, client) }
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(20, 16, 20, 16)
                addView(TextView(ctx).apply {
                    text = ClientLabels.formatAddress(site)
                    textSize = 17f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(UiColors.primaryText(ctx))
                })
                addView(TextView(ctx).apply {
                    // A null or blank route is shown as "No route".
                    val routeText = site.route.takeIf { !it.isNullOrBlank() } ?: "No route"
                    text = "Route: $routeText"
                    textSize = 13f
                    setTextColor(UiColors.tertiaryText(ctx))
                    setPadding(0, 4, 0, 0)
                })
                // The services line is added only when enabledServiceNames returns non-blank text.
                ClientLabels.enabledServiceNames(site.services).takeIf { it.isNotBlank() }
                    ?.let { services ->
                        addView(TextView(ctx).apply {
                            text = services
                            textSize = 14f
                            setTextColor(UiColors.accent(ctx))
                            setPadding(0, 6, 0, 0)
                        })
                    }
            })
        }

    /**
     * Adds one outlined button that starts the given intent action on the given URI. Every call
     * appends a button to contentLayout.
     */
    private fun contactAction(ctx: android.content.Context, label: String, uri: Uri, action: String) {
        contentLayout.addView(
            MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = label
                setOnClickListener {
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the intent. The catch turns that into a short message instead of a crash.
                    try {
                        startActivity(Intent(action, uri))
                    } catch (e: android.content.ActivityNotFoundException) {
                        Toast.makeText(ctx, "No app is available for this action", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }

    /**
     * Appends a bold heading to contentLayout. It is called only from displayClient, while the
     * view exists.
     */
    private fun addSection(title: String) {
        contentLayout.addView(TextView(requireContext()).apply {
            text = title
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setTextColor(UiColors.primaryText(requireContext()))
            setPadding(0, 12, 0, 8)
        })
    }

    private fun openSite(site: Job, client: Client) {
        val fragment = JobDetailFragment().apply {
            arguments = Bundle().apply {
                // The job id is taken from jobId, then from id, then 0. For example, jobId null
                // and id 42 gives 42. The client id falls back to the displayed client's id when
                // the site has none.
                putInt("job_id", site.jobId ?: site.id ?: 0)
                putInt("client_id", site.clientId ?: client.id)
            }
        }
        // Replacing the container and adding to the back stack means Back returns to this screen,
        // which reloads in onResume.
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.fragmentContainer, fragment)
            ?.addToBackStack(null)
            ?.commit()
    }

    /**
     * Receives the id of the loaded client from the edit button's listener and opens
     * ClientEditFragment for it with the same replace-and-back-stack pattern.
     */
    private fun navigateToEdit(clientId: Int) {
        val clientEditFragment = ClientEditFragment().apply {
            arguments = Bundle().apply {
                putInt("client_id", clientId)
            }
        }
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.fragmentContainer, clientEditFragment)
            ?.addToBackStack(null)
            ?.commit()
    }
}
