/*
 * Builds a create-or-edit form for a client entirely in code and hands the entered values to a
 * view model for saving. onCreate reads the "client_id" argument and, when it is positive, asks
 * the view model to load that client. onCreateView stacks a progress bar, a scrolling form and a
 * save button. onViewCreated attaches observers that fill the form, show toasts, close the screen
 * on success and lock the button while loading. Each EditText is tagged with its field name, and
 * populateForm and saveClient both find fields by that tag, so those strings tie building, filling
 * and saving together.
 */
package com.zentalix.blizzard.ui.clients

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.button.MaterialButton
import dagger.hilt.android.AndroidEntryPoint

/**
 * Fragment for editing/creating a client.
 *
 * Programmatic layout using [UiColors] so the form works across light and dark themes.
 */
@AndroidEntryPoint(Fragment::class)
class ClientEditFragment : Hilt_ClientEditFragment() {

    /**
     * Obtained through viewModels(), so it is scoped to this fragment and is shared by the load
     * call in onCreate and the observers set up later.
     */
    private val viewModel: ClientEditViewModel by viewModels()
    /**
     * Stays 0 in create mode; only a positive id switches to edit mode and is later sent as
     * client_id.
     */
    private var clientId: Int = 0
    private var isEditMode: Boolean = false

    /**
     * Section titles, labels and EditTexts are all direct children of this layout. populateForm
     * and saveClient scan only direct children, so a field nested inside another container would
     * be neither filled nor saved.
     */
    private lateinit var formLayout: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var saveButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or a missing key both give 0. For example, client_id 42 gives edit
        // mode, while no argument gives create mode.
        clientId = arguments?.getInt("client_id") ?: 0
        isEditMode = clientId > 0

        if (isEditMode) {
            // Loading starts before any view exists. The result is delivered through the client
            // LiveData, which hands its latest value to the observer once setupObservers attaches
            // it.
            viewModel.loadClient(clientId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(UiColors.pageBackground(requireContext()))
        }
        
        // Progress bar
        progressBar = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.CENTER
                // setMargins takes raw pixels, so this top offset is 20 px and does not scale with
                // screen density.
                setMargins(0, 20, 0, 0)
            }
            // Hidden until the isLoading observer reports true.
            visibility = View.GONE
        }
        rootLayout.addView(progressBar)

        val scrollView = ScrollView(requireContext()).apply {
            // A height of 0 with weight 1 gives the scroll view all the vertical space left after
            // the progress bar and the save button. This keeps the button pinned below the form.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }

        formLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        scrollView.addView(formLayout)
        rootLayout.addView(scrollView)

        // Create form fields
        createFormFields()

        // Save button
        saveButton = MaterialButton(requireContext()).apply {
            text = "Save Client"
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(16, 16, 16, 16)
            }
            // saveClient checks isEnabled again, so clicks made while loading are ignored.
            setOnClickListener { saveClient() }
        }
        rootLayout.addView(saveButton)

        return rootLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are bound to viewLifecycleOwner, so they are removed when the view is
        // destroyed. They also need progressBar and saveButton, which onCreateView has already
        // assigned.
        setupObservers()
    }

    /**
     * The call order sets the on-screen order. Each tag string must match a key in populateForm
     * and in the fullyEditableFields set in saveClient.
     */
    private fun createFormFields() {
        // Basic Information Section
        addSectionTitle("Basic Information")
        
        // Client name is the only required field, and saveClient refuses to save while it is
        // blank.
        addFormField("Client Name", "client_name", required = true)
        addFormField("Company Name", "company_name", required = false)
        addFormField("First Name", "first_name", required = false)
        addFormField("Last Name", "last_name", required = false)
        addFormField("Email", "email", required = false)
        addFormField("Phone", "phone", required = false)
        
        // Account Information Section
        addSectionTitle("Account Information")
        
        addFormField("Account Type", "account_type", required = false)
        
        // Billing Information Section
        addSectionTitle("Billing Information")
        
        addFormField("Name on Invoice", "name_on_invoice", required = false)
        addFormField("Billing Address", "billing_address", required = false)
        addFormField("Billing City", "billing_city", required = false)
        addFormField("Billing State", "billing_state", required = false)
        addFormField("Billing ZIP", "billing_zip", required = false)
        
        // Notes Section
        addSectionTitle("Notes")
        
        addFormField("Customer Notes", "customer_notes", required = false)
    }

    private fun addSectionTitle(title: String) {
        val titleView = TextView(requireContext()).apply {
            text = title
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(UiColors.primaryText(requireContext()))
            setPadding(0, 16, 0, 8)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        formLayout.addView(titleView)
    }

    /**
     * Adds a label and an EditText to formLayout. The input type is picked from fieldName, so
     * field names control keyboard behaviour.
     */
    private fun addFormField(label: String, fieldName: String, required: Boolean) {
        val ctx = requireContext()
        // Label
        val labelView = TextView(ctx).apply {
            // Required fields get a trailing asterisk, e.g. "Client Name *".
            text = if (required) "$label *" else label
            textSize = 14f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(UiColors.primaryText(ctx))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 8, 0, 4)
            }
        }
        formLayout.addView(labelView)

        // Edit text
        val editText = EditText(ctx).apply {
            // Required fields repeat the label as their hint; every other field shows "Optional".
            hint = if (required) label else "Optional"
            id = View.generateViewId()
            labelView.labelFor = this.id // Associate label with edit text for accessibility
            tag = fieldName // Store field name for later retrieval
            // Converts 48 dp to pixels. At a density of 2.0 this gives 96 px.
            minimumHeight = (48 * resources.displayMetrics.density).toInt() // Increase touch target size

            // Set input type based on field name
            inputType = when {
                // The branches are tried in order and match on substrings, and the first match
                // wins. For example, "billing_zip" hits the zip branch, which uppercases letters,
                // and "customer_notes" hits the notes branch.
                fieldName.contains("email") -> android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                fieldName.contains("phone") -> android.text.InputType.TYPE_CLASS_PHONE
                fieldName.contains("zip") -> android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                fieldName.contains("notes") || fieldName == "special_requirements" ||
                        fieldName == "accessibility" -> android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                fieldName == "estimated_quote" -> android.text.InputType.TYPE_CLASS_NUMBER or
                        android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                else -> android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            }

            // Configure multiline for text areas
            if (inputType and android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0) {
                // Only the multi-line flag triggers this branch. Among the fields createFormFields
                // adds, only customer_notes sets it, so it gets three lines with text aligned to
                // the top.
                minLines = 3
                gravity = android.view.Gravity.TOP
            } else {
                // Single-line fields show a Next action that moves focus to the following field.
                isSingleLine = true
                imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
            }

            setTextColor(UiColors.primaryText(ctx))
            setHintTextColor(UiColors.tertiaryText(ctx))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        formLayout.addView(editText)
    }

    private fun setupObservers() {
        // A null client leaves the fields as they are, but the progress bar is still hidden.
        viewModel.client.observe(viewLifecycleOwner) { client ->
            client?.let {
                populateForm(it)
            }
            progressBar.visibility = View.GONE
        }

        viewModel.saveResult.observe(viewLifecycleOwner) { result ->
            result.onSuccess {
                Toast.makeText(
                    context,
                    "Client saved successfully",
                    Toast.LENGTH_SHORT
                ).show()
                // On success, the activity's back stack is popped, which returns from this screen.
                activity?.supportFragmentManager?.popBackStack()
            }.onFailure { error ->
                Toast.makeText(
                    context,
                    error.message ?: "Failed to save client",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // A null error is ignored. A message shows a long toast and hides the progress bar.
        viewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                progressBar.visibility = View.GONE
            }
        }

        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            // Disabling the button while loading also blocks saveClient through its isEnabled
            // check.
            saveButton.isEnabled = !isLoading
        }
    }

    private fun populateForm(client: Client) {
        // Find and populate each field based on tag (field name)
        for (i in 0 until formLayout.childCount) {
            val childView = formLayout.getChildAt(i)
            if (childView is EditText) {
                // Views without a String tag are skipped.
                val fieldName = childView.tag as? String ?: continue
                // The tag picks the matching Client property, and unknown tags yield null. Phone
                // falls back in order: phone, then cellPhone, then homePhone. For example, a
                // client with only homePhone shows that number.
                val value = when (fieldName) {
                    // Basic Information
                    "company_name" -> client.companyName
                    "first_name" -> client.firstName
                    "last_name" -> client.lastName
                    "client_name" -> client.clientName
                    "email" -> client.email
                    "phone" -> client.phone ?: client.cellPhone ?: client.homePhone
                    "account_type" -> client.accountType
                    // Billing Information
                    "name_on_invoice" -> client.nameOnInvoice
                    "billing_address" -> client.billingAddress
                    "billing_city" -> client.billingCity
                    "billing_state" -> client.billingState
                    "billing_zip" -> client.billingZip
                    // Notes
                    "customer_notes" -> client.customerNotes
                    else -> null
                }
                // Null values become empty text, so a field never keeps text from before.
                childView.setText(value ?: "")
            }
        }
    }

    /**
     * Validates the form and sends its values to the view model. Non-empty
     * values are always sent; the fields listed below are sent even when
     * blank so they can be cleared.
     */
    private fun saveClient() {
        // Stops a tap from starting a second save while one is already loading.
        if (!saveButton.isEnabled) return

        // Validate required fields
        val clientNameField = formLayout.findViewWithTag<EditText>("client_name")
        // Whitespace-only input such as "   " counts as empty. A missing field, where text is
        // null, also blocks saving.
        if (clientNameField?.text.isNullOrBlank()) {
            clientNameField?.error = "This field is required"
            clientNameField?.requestFocus()
            return
        }

        // Maps each tag to its trimmed text. This map is the whole payload given to the view
        // model.
        val clientData = mutableMapOf<String, String>()

        if (isEditMode) {
            // Only edit mode includes client_id; a new client has no id entry.
            clientData["client_id"] = clientId.toString()
        }

        // Fields that are sent even when blank; keep in sync with createFormFields().
        val fullyEditableFields = setOf(
            "company_name", "first_name", "last_name", "email", "phone",
            "account_type", "name_on_invoice", "billing_address",
            "billing_city", "billing_state", "billing_zip",
            "customer_notes",
            "client_name"
        )

        for (i in 0 until formLayout.childCount) {
            val childView = formLayout.getChildAt(i)
            if (childView is EditText) {
                val fieldName = childView.tag as? String ?: continue
                val value = childView.text.toString().trim()

                // Every tag that createFormFields creates is in the set, so every field is sent. A
                // blank Email, for example, is sent as "email" to "".
                if (value.isNotEmpty() || fieldName in fullyEditableFields) {
                    clientData[fieldName] = value
                }
            }
        }

        // The outcome comes back through saveResult, whose observer shows a toast and closes the
        // screen on success.
        viewModel.saveClient(clientData)
    }
}
