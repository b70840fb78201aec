/*
 * Builds a form to create or edit a site record (a job) and its list of services, and sends the
 * result to JobDetailViewModel for saving. The whole view tree is built in code, and fields are
 * identified by their view tags rather than by IDs. populateForm writes a loaded job into those
 * tagged views, and saveJob reads them back into a string map. Services live in currentServices
 * and are redrawn from scratch by renderServices, so per-service tags carry the list index. Routes
 * are loaded separately, and the route spinner is refilled when they arrive.
 */
package com.zentalix.blizzard.ui.jobs

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.model.Route
import com.zentalix.blizzard.data.model.Service
import com.zentalix.blizzard.data.repository.RoutesRepository
import com.zentalix.blizzard.util.BrandUi
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.launch

import javax.inject.Inject

/**
 * Hilt injects routesRepository before onCreate runs, so the coroutine started in onCreateView can
 * use it.
 */
@AndroidEntryPoint(Fragment::class)
class JobEditFragment : Hilt_JobEditFragment() {

    private val viewModel: JobDetailViewModel by viewModels()

    @Inject
    lateinit var routesRepository: RoutesRepository

    private lateinit var formLayout: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var saveButton: MaterialButton
    private lateinit var scrollView: ScrollView
    private lateinit var servicesContainer: LinearLayout

    /**
     * A value of 0 means a new site, and several branches depend on it: no load in onCreate, an
     * initial service in populateForm, and a null id in saveJob.
     */
    private var jobId: Int = 0
    private var clientId: Int = 0
    /**
     * Set only by populateForm. The route-loading coroutine checks it to decide whether the route
     * spinner must be refilled once routes arrive.
     */
    private var currentJob: Job? = null
    /**
     * The working copy of the job's services, in display order. Each list index is baked into the
     * view tags renderServices creates, and saveJob uses the same index to find each service's
     * views.
     */
    private val currentServices = mutableListOf<Service>()
    /**
     * Starts empty, so the route spinner offers only "Unassigned" until getRoutes succeeds.
     */
    private var allRoutes: List<Route> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument gives 0 here, which the rest of the class treats as a new site.
        jobId = arguments?.getInt("job_id") ?: 0
        clientId = arguments?.getInt("client_id") ?: 0
        // Existing sites are loaded only when there is a positive ID. A new site's form is filled
        // from an empty job as soon as its view is made.
        if (jobId > 0) {
            viewModel.loadJob(jobId, clientId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Root column: a progress bar at the top, a scrolling form in the middle, and a save
        // button at the bottom that stays outside the scroll area.
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(UiColors.pageBackground(requireContext()))
        }

        progressBar = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.CENTER
                setMargins(0, 20, 0, 0)
            }
            visibility = View.GONE
        }
        layout.addView(progressBar)

        // Height 0 with weight 1 makes the scroll view take the space left after the progress bar
        // and save button, which keeps the save button pinned on screen.
        scrollView = ScrollView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }

        formLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        scrollView.addView(formLayout)
        layout.addView(scrollView)

        // formLayout must exist before this call, because every add* helper appends to it. The
        // order of these calls is the order the views appear on screen.
        createFormFields()

        // Add services section
        addSectionTitle("Services")
        // Service cards go into their own container so renderServices can clear and rebuild them
        // without touching the site fields around them.
        servicesContainer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        formLayout.addView(servicesContainer)

        val addServiceButton = MaterialButton(requireContext()).apply {
            text = "Add Service"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 8, 0, 16)
            }
            setOnClickListener { addService() }
        }
        formLayout.addView(addServiceButton)

        // Kept in a field because its enabled state doubles as the guard against saving twice in
        // saveJob.
        saveButton = MaterialButton(requireContext()).apply {
            text = "Save site"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(16, 16, 16, 16)
            }
            setOnClickListener { saveJob() }
        }

        layout.addView(saveButton)

        // A new site has no job to wait for, so an empty one fills its form.
        if (jobId == 0) populateForm(Gson().fromJson("{}", Job::class.java))

        // Route loading runs alongside the job load. If the job is already shown, populateForm
        // runs again for the route spinner alone, so the fields and services keep the user's
        // edits. If the job arrives later, the observers pick up allRoutes on their own.
        lifecycleScope.launch {
            routesRepository.getRoutes()
                .onSuccess { routes ->
                    allRoutes = routes
                    // Re-populate the route spinner so it picks up the loaded options.
                    currentJob?.let { populateForm(it, routesOnly = true) }
                }
                .onFailure { error ->
                    Toast.makeText(
                        context,
                        error.message ?: "Couldn't load routes",
                        Toast.LENGTH_LONG
                    ).show()
                }
        }

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are attached to viewLifecycleOwner here, after onCreateView has assigned
        // progressBar and saveButton, which the observers touch.
        setupObservers()
    }

    /**
     * Each string passed to addFormField becomes the EditText's tag. populateForm maps those tags
     * to Job properties, and saveJob uses them as the keys it sends.
     */
    private fun createFormFields() {
        addSectionTitle("Site location")
        addFormField("Address", "address", true)
        addFormField("City", "city", false)
        addFormField("State", "state", false)
        addFormField("ZIP", "zip", false)

        addSectionTitle("Site configuration")

        val routeLabel = TextView(requireContext()).apply {
            text = "Route"
            setTextColor(UiColors.primaryText(requireContext()))
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 8, 0, 4)
            }
        }
        formLayout.addView(routeLabel)

        // The spinner starts without an adapter. populateForm fills it with "Unassigned" plus the
        // route names and finds it again by the "route" tag.
        val routeSpinner = Spinner(requireContext()).apply {
            tag = "route"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        formLayout.addView(routeSpinner)

        addFormField("Service Type", "service_type", false)
        addFormField("Accessibility", "accessibility", false)
        addFormField("Urgency Level", "urgency_level", false)
        addFormField("Special Requirements", "special_requirements", false)
        addFormField(BrandUi.siteNotesLabel(), "notes", false)

        addSectionTitle("Pricing")
        addFormField("Estimated Quote", "estimated_quote", false)
    }

    private fun addSectionTitle(title: String) {
        val tv = TextView(requireContext()).apply {
            text = title
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 16, 0, 8)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        formLayout.addView(tv)
    }

    /**
     * Appends a bold label and an EditText tagged with fieldName to formLayout. Only the tag links
     * the field to populateForm and saveJob, so a new field needs a matching tag in both places.
     */
    private fun addFormField(label: String, fieldName: String, required: Boolean) {
        val labelView = TextView(requireContext()).apply {
            // The asterisk marks required fields. In this form only address is passed as required,
            // and saveJob checks only that field.
            text = if (required) "$label *" else label
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 8, 0, 4)
            }
        }
        formLayout.addView(labelView)

        val editText = EditText(requireContext()).apply {
            hint = if (required) label else "Optional"
            // A generated ID lets labelFor tie the label to its field for accessibility services.
            id = View.generateViewId()
            labelView.labelFor = id
            tag = fieldName
            // 48 is in dp and converted to pixels. For example, at density 2.0 the minimum height
            // is 96 px.
            minimumHeight = (48 * context.resources.displayMetrics.density).toInt()
            // The first matching branch wins, and substring tests come before exact ones. "zip"
            // gets capital letters, the note-like fields get multi-line sentence case,
            // estimated_quote gets a decimal keypad, and everything else gets word capitals.
            inputType = when {
                fieldName.contains("email") -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                fieldName.contains("phone") -> InputType.TYPE_CLASS_PHONE
                fieldName.contains("zip") -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                fieldName.contains("notes") ||
                    fieldName == "special_requirements" ||
                    fieldName == "accessibility" ->
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE

                fieldName == "estimated_quote" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            }
            // Multi-line fields get three visible lines with text starting at the top. All other
            // fields stay on one line, so the keyboard's action key moves to the next field.
            if ((inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
                minLines = 3
                gravity = android.view.Gravity.TOP
            } else {
                setSingleLine(true)
                imeOptions = EditorInfo.IME_ACTION_NEXT
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        formLayout.addView(editText)
    }

    /**
     * A new service starts enabled, with no id, because saveJob sends an id only when one is
     * present. It uses the brand's default type and is tied to the job only when the job already
     * exists. The positional arguments must follow Service's constructor order.
     */
    private fun addService() {
        val newService = Service(
            id = null,
            jobId = if (jobId > 0) jobId else null,
            serviceType = BrandUi.defaultServiceType(),
            enabled = 1,
            null, null, null, null, null, null, null, null,
            0,
            null, null
        )
        currentServices.add(newService)
        renderServices()
    }

    /**
     * Archives instead of deleting, so the service stays in the list and is still sent with
     * enabled 0 on save. An out-of-range index is ignored.
     */
    private fun removeService(index: Int) {
        if (index in currentServices.indices) {
            val service = currentServices[index]
            // Soft delete: set enabled to 0
            currentServices[index] = service.copy(enabled = 0)
            renderServices()
        }
    }

    /**
     * Out-of-range indices are ignored. Unlike removeService, this does not re-render, so the card
     * keeps its old look until renderServices runs.
     */
    private fun updateServiceEnabled(index: Int, enabled: Int) {
        if (index in currentServices.indices) {
            val service = currentServices[index]
            currentServices[index] = service.copy(enabled = enabled)
        }
    }

    /**
     * Rebuilds every service card from currentServices, after keeping in it the type and values
     * chosen on the cards shown now. Each view tag includes the service's current list index, and
     * saveJob and updateServiceFieldsVisibility depend on those tags matching list positions.
     */
    private fun renderServices() {
        currentServices.forEachIndexed { index, service ->
            val typeSpinner = servicesContainer.findViewWithTag<Spinner>("service_${index}_service_type") ?: return@forEachIndexed
            // An empty or unreadable field keeps the stored value, as saveJob leaves it out.
            fun typed(field: String) = servicesContainer.findViewWithTag<EditText>("service_${index}_$field")?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            currentServices[index] = service.copy(
                serviceType = typeSpinner.selectedItem?.toString() ?: service.serviceType,
                plowLength = typed("plow_length")?.toDoubleOrNull() ?: service.plowLength,
                plowWidth = typed("plow_width")?.toDoubleOrNull() ?: service.plowWidth,
                invoicePlowPrice = typed("invoice_plow_price")?.toDoubleOrNull() ?: service.invoicePlowPrice,
                deiceLength = typed("deice_length")?.toDoubleOrNull() ?: service.deiceLength,
                deiceWidth = typed("deice_width")?.toDoubleOrNull() ?: service.deiceWidth,
                deiceMaterial = typed("deice_material") ?: service.deiceMaterial,
                invoiceDeicePrice = typed("invoice_deice_price")?.toDoubleOrNull() ?: service.invoiceDeicePrice,
                sidewalkLength = typed("sidewalk_length")?.toDoubleOrNull() ?: service.sidewalkLength,
                invoiceShovelPrice = typed("invoice_shovel_price")?.toDoubleOrNull() ?: service.invoiceShovelPrice
            )
        }
        servicesContainer.removeAllViews()
        currentServices.forEachIndexed { index, service ->
            val isArchived = service.enabled == 0 || service.enabled == null
            val serviceCard = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(16, 16, 16, 16)
                setBackgroundColor(
                    if (isArchived) {
                        UiColors.surfaceVariant(requireContext())
                    } else {
                        UiColors.surface(requireContext())
                    }
                )
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 8, 0, 8)
                }
            }

            // Status indicator
            if (isArchived) {
                val statusView = TextView(requireContext()).apply {
                    text = "ARCHIVED"
                    textSize = 12f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(UiColors.error(requireContext()))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
                serviceCard.addView(statusView)
            }

            // Service header
            val headerText = TextView(requireContext()).apply {
                text = "Service ${index + 1}${if (isArchived) " (Archived)" else ""}"
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
                setTextColor(UiColors.primaryText(requireContext()))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, 8)
                }
            }
            serviceCard.addView(headerText)

            // Service type
            val typeLabel = TextView(requireContext()).apply {
                text = "Service Type *"
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 4, 0, 4)
                }
            }
            serviceCard.addView(typeLabel)

            // Dynamic service type options based on brand
            val serviceTypeOptions = BrandUi.serviceTypeOptions().toMutableList()
            // If the stored type is not among the brand's options, it is put first so the spinner
            // can show it and send it back on save. For example, options [a, b] with a stored type
            // c become [c, a, b], and c is selected at index 0.
            if (service.serviceType.isNotBlank() && !serviceTypeOptions.contains(service.serviceType)) {
                serviceTypeOptions.add(0, service.serviceType)
            }
            val serviceTypeSpinner = Spinner(requireContext()).apply {
                tag = "service_${index}_service_type"
                isEnabled = !isArchived
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Show/hide fields based on selected service type
                        updateServiceFieldsVisibility(serviceCard, serviceTypeOptions[position], index)
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }

            val typeAdapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                serviceTypeOptions
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            serviceTypeSpinner.adapter = typeAdapter

            // Set current service type
            val typeIndex = serviceTypeOptions.indexOf(service.serviceType)
            // A blank stored type is not added to the options, so the spinner keeps its default
            // first item, and that item is what saveJob will send.
            if (typeIndex >= 0) {
                serviceTypeSpinner.setSelection(typeIndex)
            }
            serviceCard.addView(serviceTypeSpinner)

            // Service specific fields based on brand
            if (BrandUi.isBlizzard) {
                // Plow fields
                addServiceField(serviceCard, "Plow Length (ft)", "service_${index}_plow_length", service.plowLength?.toString(), !isArchived, service.serviceType == "plow")
                addServiceField(serviceCard, "Plow Width (ft)", "service_${index}_plow_width", service.plowWidth?.toString(), !isArchived, service.serviceType == "plow")
                addServiceField(serviceCard, "Plow Price", "service_${index}_invoice_plow_price", service.invoicePlowPrice?.toString(), !isArchived, service.serviceType == "plow")

                // Deice fields
                addServiceField(serviceCard, "Deice Length (ft)", "service_${index}_deice_length", service.deiceLength?.toString(), !isArchived, service.serviceType == "deice")
                addServiceField(serviceCard, "Deice Width (ft)", "service_${index}_deice_width", service.deiceWidth?.toString(), !isArchived, service.serviceType == "deice")
                addServiceField(serviceCard, "Deice Material", "service_${index}_deice_material", service.deiceMaterial, !isArchived, service.serviceType == "deice")
                addServiceField(serviceCard, "Deice Price", "service_${index}_invoice_deice_price", service.invoiceDeicePrice?.toString(), !isArchived, service.serviceType == "deice")

                // Sidewalk fields
                addServiceField(serviceCard, "Sidewalk Length (ft)", "service_${index}_sidewalk_length", service.sidewalkLength?.toString(), !isArchived, service.serviceType == "shovel")
                addServiceField(serviceCard, "Shovel Price", "service_${index}_invoice_shovel_price", service.invoiceShovelPrice?.toString(), !isArchived, service.serviceType == "shovel")
            }

            // Initial visibility
            updateServiceFieldsVisibility(serviceCard, service.serviceType, index)

            // Archive/Restore button
            val actionButton = MaterialButton(requireContext()).apply {
                text = if (isArchived) "Restore Service" else "Archive Service"
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 8, 0, 0)
                }
                // The click handler captures the isArchived and service values from this render.
                // Restore copies that snapshot with enabled 1, and archive goes through
                // removeService. Either path ends with a full re-render.
                setOnClickListener {
                    if (isArchived) {
                        // Restore
                        currentServices[index] = service.copy(enabled = 1)
                    } else {
                        // Archive
                        removeService(index)
                    }
                    renderServices()
                }
            }
            serviceCard.addView(actionButton)

            servicesContainer.addView(serviceCard)
        }
    }

    /**
     * Appends a label/EditText pair to a service card. The label's tag is the field's tag plus
     * "_label", which is how updateServiceFieldsVisibility finds it again.
     */
    private fun addServiceField(
        parent: LinearLayout,
        label: String,
        tag: String,
        value: String?,
        enabled: Boolean,
        visible: Boolean
    ) {
        val labelView = TextView(requireContext()).apply {
            text = label
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 8, 0, 4)
            }
            visibility = if (visible) View.VISIBLE else View.GONE
            this.tag = "${tag}_label"
        }
        parent.addView(labelView)

        val fieldView = EditText(requireContext()).apply {
            this.tag = tag
            // A null value, such as an unset measurement, shows as an empty field, and saveJob
            // then leaves that key out.
            setText(value ?: "")
            this.isEnabled = enabled
            visibility = if (visible) View.VISIBLE else View.GONE
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        parent.addView(fieldView)
    }

    /**
     * Shows only the EditTexts whose tags belong to the given type, and hides every other EditText
     * in the card, together with its label. Only the exact types "plow", "deice" and "shovel"
     * reveal anything, so any other type hides all of them.
     */
    private fun updateServiceFieldsVisibility(serviceCard: LinearLayout, serviceType: String, index: Int) {
        val plowFields = listOf("service_${index}_plow_length", "service_${index}_plow_width", "service_${index}_invoice_plow_price")
        val deiceFields = listOf("service_${index}_deice_length", "service_${index}_deice_width", "service_${index}_deice_material", "service_${index}_invoice_deice_price")
        val shovelFields = listOf("service_${index}_sidewalk_length", "service_${index}_invoice_shovel_price")

        // Only EditTexts are matched here. Labels are handled through their field's tag, so the
        // header, the type label and the archive button are never hidden.
        for (i in 0 until serviceCard.childCount) {
            val child = serviceCard.getChildAt(i)
            if (child is EditText) {
                val fieldTag = child.tag as? String ?: continue
                val visible = when {
                    shovelFields.contains(fieldTag) && serviceType == "shovel" -> true
                    plowFields.contains(fieldTag) && serviceType == "plow" -> true
                    deiceFields.contains(fieldTag) && serviceType == "deice" -> true
                    else -> false
                }
                child.visibility = if (visible) View.VISIBLE else View.GONE
                // Also handle labels
                val labelTag = "${fieldTag}_label"
                // Finds the label by scanning the card again for the "_label" tag. The cards are
                // small, so a nested scan is enough.
                for (j in 0 until serviceCard.childCount) {
                    val label = serviceCard.getChildAt(j)
                    if (label is TextView && label.tag == labelTag) {
                        label.visibility = if (visible) View.VISIBLE else View.GONE
                        break
                    }
                }
            }
        }
    }

    /**
     * The form is filled only when both the job and the client are present. Whichever observer
     * fires second does the populating, and either order works.
     */
    private fun setupObservers() {
        viewModel.job.observe(viewLifecycleOwner) { job ->
            val client = viewModel.client.value
            if (job != null && client != null) {
                populateForm(job)
                progressBar.visibility = View.GONE
            }
        }

        viewModel.client.observe(viewLifecycleOwner) { client ->
            val job = viewModel.job.value
            if (job != null && client != null) {
                populateForm(job)
                progressBar.visibility = View.GONE
            }
        }

        // On success the screen closes by popping the activity's back stack. On failure it stays
        // open with the entered data intact.
        viewModel.saveResult.observe(viewLifecycleOwner) { result ->
            result.fold(
                onSuccess = { _ ->
                    Toast.makeText(context, "Site saved", Toast.LENGTH_SHORT).show()
                    activity?.supportFragmentManager?.popBackStack()
                },
                onFailure = { error ->
                    Toast.makeText(
                        context,
                        error.message ?: "Failed to save site",
                        Toast.LENGTH_LONG
                    ).show()
                }
            )
        }

        viewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
            }
        }

        // Disabling saveButton while loading is also what makes saveJob ignore taps during a save.
        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            saveButton.isEnabled = !isLoading
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    /**
     * Can run several times: once from the observers and again after routes load. Each run
     * rebuilds the route adapter. Unless routesOnly, it also rewrites every tagged field from the
     * job and may replace currentServices.
     */
    private fun populateForm(job: Job, routesOnly: Boolean = false) {
        currentJob = job

        // Setup route spinner
        val routeSpinner = formLayout.findViewWithTag<Spinner>("route")
        // The safe call skips route setup if no "route" spinner is in the form.
        routeSpinner?.let { spinner ->
            // "Unassigned" first, then the loaded route names
            val routeNames = listOf("Unassigned") + allRoutes.map { it.routeName }
            val adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                routeNames
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter

            // Set current route selection
            job.route?.takeIf { it.isNotBlank() }?.let { currentRoute ->
                val routeIndex = routeNames.indexOfFirst { it.equals(currentRoute, ignoreCase = true) }
                if (routeIndex >= 0) {
                    spinner.setSelection(routeIndex)
                }
            }
        }
        if (routesOnly) return

        // Only direct children of formLayout are scanned. Service fields are inside
        // servicesContainer and are never touched here.
        for (i in 0 until formLayout.childCount) {
            val child = formLayout.getChildAt(i)
            if (child is EditText) {
                val fieldName = child.tag as? String ?: continue
                val value = when (fieldName) {
                    "address" -> job.physicalAddress
                    "city" -> job.physicalCity
                    "state" -> job.physicalState
                    "zip" -> job.physicalZip
                    "service_type" -> job.serviceType
                    "accessibility" -> job.accessibility
                    "urgency_level" -> job.urgencyLevel
                    "special_requirements" -> job.specialRequirements
                    "notes" -> job.plowingNotes
                    "estimated_quote" -> job.estimatedQuote?.toString()

                    else -> null
                }
                // Tags with no matching Job property are cleared to an empty string.
                child.setText(value ?: "")
            }
        }

        // Populate services from job data if available
        val jobServices = job.services
        // Non-empty job services replace the working list completely. Otherwise the list is not
        // cleared, so whatever it already holds stays, and only a new site gets a starter service.
        if (jobServices != null && jobServices.isNotEmpty()) {
            currentServices.clear()
            currentServices.addAll(jobServices)
            renderServices()
        } else {
            // For new jobs, add an initial service
            if (jobId == 0) {
                // addService renders too, so the cards are built twice on this path.
                addService()
            }
            renderServices()
        }
    }

    /**
     * Reads the form back into a flat string map: site fields, route, client_id, and a JSON string
     * of services. It then passes that map to the view model, with a null id for a new site.
     */
    private fun saveJob() {
        // Prevent concurrent calls
        if (!saveButton.isEnabled) {
            return
        }

        // Validate required fields
        val addressEditText = formLayout.findViewWithTag<EditText>("address")
        // Address is the only field checked before saving. An empty or whitespace-only value shows
        // an inline error, moves focus to the field, and stops the save.
        if (addressEditText?.text.isNullOrBlank()) {
            addressEditText?.error = "This field is required"
            addressEditText?.requestFocus()
            return
        }

        // Build job data as a map of field name to value
        val jobData = mutableMapOf<String, String>()
        // client_id is always sent, even when the argument was missing and the value is "0".
        jobData["client_id"] = clientId.toString()

        // Only include fields that have non-empty values, or explicitly set for certain fields
        val explicitFields = setOf("address", "city", "state", "zip", "notes", "accessibility", "urgency_level", "special_requirements", "estimated_quote")

        // Iterate through all EditText fields
        for (i in 0 until formLayout.childCount) {
            val child = formLayout.getChildAt(i)
            if (child is EditText) {
                val fieldName = child.tag as? String ?: continue
                val value = child.text?.toString()?.trim() ?: ""

                // Include field if it has a value OR if it's an explicitly tracked field (always send, even empty)
                if (value.isNotEmpty() || fieldName in explicitFields) {
                    jobData[fieldName] = value
                }
            } else if (child is Spinner && child.tag == "route") {
                // A missing selection or the "Unassigned" entry are both sent as an empty route.
                val selectedRoute = child.selectedItem?.toString() ?: ""
                // Route can be empty string or a valid route name
                jobData["route"] = if (selectedRoute.isNotEmpty() && selectedRoute != "Unassigned") selectedRoute else ""
            }
        }

        // Add services as JSON array to job data
        val servicesJsonData = currentServices.mapIndexed { index, service ->
            mutableMapOf<String, Any>().apply {
                // Get service type from spinner
                val serviceTypeSpinner = servicesContainer.findViewWithTag<Spinner>("service_${index}_service_type")
                val selectedServiceType = serviceTypeSpinner?.selectedItem?.toString()
                if (selectedServiceType != null) {
                    put("service_type", selectedServiceType)
                }

                // Find EditText fields for this service and get their values
                servicesContainer.findViewWithTag<EditText>("service_${index}_plow_length")?.text?.toString()?.trim()?.toDoubleOrNull()?.let { put("plow_length", it) }
                servicesContainer.findViewWithTag<EditText>("service_${index}_plow_width")?.text?.toString()?.trim()?.toDoubleOrNull()?.let { put("plow_width", it) }
                servicesContainer.findViewWithTag<EditText>("service_${index}_invoice_plow_price")?.text?.toString()?.trim()?.toDoubleOrNull()?.let { put("invoice_plow_price", it) }
                servicesContainer.findViewWithTag<EditText>("service_${index}_deice_length")?.text?.toString()?.trim()?.toDoubleOrNull()?.let { put("deice_length", it) }
                servicesContainer.findViewWithTag<EditText>("service_${index}_deice_width")?.text?.toString()?.trim()?.toDoubleOrNull()?.let { put("deice_width", it) }
                servicesContainer.findViewWithTag<EditText>("service_${index}_deice_material")?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { put("deice_material", it) }
                servicesContainer.findViewWithTag<EditText>("service_${index}_invoice_deice_price")?.text?.toString()?.trim()?.toDoubleOrNull()?.let { put("invoice_deice_price", it) }
                servicesContainer.findViewWithTag<EditText>("service_${index}_sidewalk_length")?.text?.toString()?.trim()?.toDoubleOrNull()?.let { put("sidewalk_length", it) }
                servicesContainer.findViewWithTag<EditText>("service_${index}_invoice_shovel_price")?.text?.toString()?.trim()?.toDoubleOrNull()?.let { put("invoice_shovel_price", it) }

                service.id?.let { put("id", it) }
                // A null enabled is sent as 1.
                put("enabled", service.enabled ?: 1)
            }
        }

        // Convert services list to JSON string for field update
        if (servicesJsonData.isNotEmpty()) {
            jobData["services"] = Gson().toJson(servicesJsonData)
        }

        viewModel.saveJob(if (jobId > 0) jobId else null, jobData)
    }
}
