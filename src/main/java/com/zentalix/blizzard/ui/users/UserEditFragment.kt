/*
 * Builds an add-or-edit form for one user entirely in code and sends its values to UsersViewModel.
 * A positive "user_id" argument switches on edit mode. Each EditText, Spinner and CheckBox that
 * sits directly in formLayout carries a tag, and both populateForm and saveUser use those tags to
 * map views to field names. Route names come from RoutesRepository and appear as checkboxes whose
 * ticks live in selectedRoutes, so the list can be rebuilt without losing choices. Observers on
 * the view model drive the progress bar and the toasts, and they pop the back stack after a
 * successful save.
 */
package com.zentalix.blizzard.ui.users

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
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
import com.zentalix.blizzard.data.model.User
import com.zentalix.blizzard.data.repository.RoutesRepository
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Hilt generates the Hilt_UserEditFragment base class, which injects routesRepository and gson
 * before the view lifecycle methods run.
 */
@AndroidEntryPoint(Fragment::class)
class UserEditFragment : Hilt_UserEditFragment() {
    /**
     * Scoped to this fragment, so loaded users and operation results last as long as this fragment
     * does.
     */
    private val viewModel: UsersViewModel by viewModels()
    
    /**
     * Zero means add mode; onCreate sets both fields once from the arguments.
     */
    private var userId = 0
    private var isEditMode = false
    
    private lateinit var scrollView: ScrollView
    private lateinit var formLayout: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var routesContainer: LinearLayout
    
    /**
     * Route names from the repository; empty until loadRoutes succeeds.
     */
    private var allRoutes = emptyList<String>()
    /**
     * The selected route names, kept apart from the checkboxes so populateRoutesCheckboxes can
     * rebuild them with the ticks intact; being a set, a name taken twice counts once.
     */
    private val selectedRoutes = mutableSetOf<String>()
    
    @Inject
    lateinit var routesRepository: RoutesRepository
    
    @Inject
    lateinit var gson: Gson
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // getInt gives 0 when the key is absent, and a null arguments bundle also gives 0. For
        // example, user_id 7 selects edit mode, while a missing or negative id selects add mode.
        userId = arguments?.getInt("user_id") ?: 0
        isEditMode = userId > 0
        
        if (isEditMode) {
            viewModel.loadUsers()
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            
            // Add toolbar
            addView(AppBarLayout(requireContext()).apply {
                addView(MaterialToolbar(requireContext()).apply {
                    // isEditMode is already set here, because onCreate runs before onCreateView.
                    title = if (isEditMode) "Edit User" else "Add User"
                    setBackgroundColor(0xFF667EEA.toInt())
                    setNavigationIcon(android.R.drawable.ic_menu_revert)
                    setNavigationOnClickListener {
                        activity?.supportFragmentManager?.popBackStack()
                    }
                })
            })
            
            // Add progress bar
            progressBar = ProgressBar(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                    setMargins(0, 20, 0, 0)
                }
                visibility = View.GONE
            }
            addView(progressBar)
            
            // Add ScrollView with form
            scrollView = ScrollView(requireContext()).apply {
                // A height of 0 with weight 1 lets the scroll view take the space left between the
                // toolbar and the save button, so the button stays on screen however long the form
                // grows.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
                
                formLayout = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(16, 16, 16, 16)
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                addView(formLayout)
            }
            // createFormFields runs after this, because it adds views to formLayout; calling it
            // earlier would read the lateinit field before it is assigned.
            addView(scrollView)
            
            // Create form fields
            createFormFields()
            
            // Add save button
            addView(MaterialButton(requireContext()).apply {
                text = "Save User"
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(16, 16, 16, 16)
                }
                setOnClickListener {
                    saveUser()
                }
            })
        }
        
        return layout
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // setupObservers touches progressBar and formLayout, so it needs the views built in
        // onCreateView.
        setupObservers()
        loadRoutes()
        
        if (isEditMode) {
            viewModel.loadUsers()
        }
    }
    
    private fun loadRoutes() {
        // The coroutine is tied to the view lifecycle, so it is cancelled if the view is destroyed
        // before getRoutes returns. On failure nothing happens and the routes container stays
        // empty.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = routesRepository.getRoutes()
            result.onSuccess { routes ->
                allRoutes = routes.map { it.routeName }
                // Routes and the edited user load independently. populateForm also calls
                // populateRoutesCheckboxes, so whichever finishes last rebuilds the list with both
                // allRoutes and selectedRoutes filled.
                populateRoutesCheckboxes()
            }
        }
    }
    
    /**
     * The tags set here ("username", "password", "email", "full_name", "role", "is_active") become
     * the keys of the map that saveUser sends.
     */
    private fun createFormFields() {
        // Username
        addFormField("Username", "username", isRequired = true)
        
        // Password (required only when adding a user)
        addFormField("Password", "password", isRequired = !isEditMode)
        
        // Email
        addFormField("Email", "email", isRequired = false)
        
        // Full Name
        addFormField("Full Name", "full_name", isRequired = false)
        
        // Role Spinner
        addLabel("Role:")
        val roleSpinner = Spinner(requireContext()).apply {
            tag = "role"
            // populateForm finds the stored role by its position in this list; for example,
            // "admin" is at index 2.
            val roles = listOf("user", "operator", "admin", "superadmin")
            val adapter = android.widget.ArrayAdapter(requireContext(), 
                android.R.layout.simple_spinner_item, roles)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            this.adapter = adapter
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 4, 0, 16)
            }
        }
        formLayout.addView(roleSpinner)
        
        // Active Checkbox
        val activeCheckbox = CheckBox(requireContext()).apply {
            text = "Active"
            tag = "is_active"
            // New users start active; populateForm overwrites this in edit mode.
            isChecked = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 8, 0, 16)
            }
        }
        formLayout.addView(activeCheckbox)
        
        // Routes
        addLabel("Assigned Routes:")
        // This is a LinearLayout, so the loops in populateForm and saveUser pass over it. The
        // route checkboxes inside it are read only through selectedRoutes, never by the
        // "is_active" branch.
        routesContainer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 4, 0, 16)
            }
        }
        formLayout.addView(routesContainer)
    }
    
    private fun addFormField(label: String, fieldName: String, isRequired: Boolean) {
        // The asterisk only changes the label text.
        val labelText = if (isRequired) "$label *" else label
        addLabel(labelText)
        
        val editText = EditText(requireContext()).apply {
            hint = "Enter $label"
            // The tag is the field's key in saveUser's map and the lookup key in populateForm.
            tag = fieldName
            if (fieldName == "password") {
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        formLayout.addView(editText)
    }
    
    private fun addLabel(text: String) {
        val label = TextView(requireContext()).apply {
            this.text = text
            textSize = 14f
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 8, 0, 4)
            }
        }
        formLayout.addView(label)
    }
    
    private fun setupObservers() {
        // The observer refills the form each time the users list changes. If no user has the id,
        // the form keeps its defaults.
        viewModel.users.observe(viewLifecycleOwner) { users ->
            if (isEditMode) {
                users.find { it.id == userId }?.let { user ->
                    populateForm(user)
                }
            }
        }
        
        viewModel.operationResult.observe(viewLifecycleOwner) { result ->
            result?.onSuccess {
                Toast.makeText(context, "User saved successfully", Toast.LENGTH_SHORT).show()
                activity?.supportFragmentManager?.popBackStack()
            }?.onFailure { error ->
                Toast.makeText(context, error.message ?: "Failed to save user", Toast.LENGTH_LONG).show()
            }
        }
        
        viewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                // Besides showing the message, the error path also hides the spinner.
                progressBar.visibility = View.GONE
            }
        }
        
        viewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }
    
    private fun populateForm(user: User) {
        // Populate form fields
        for (i in 0 until formLayout.childCount) {
            val view = formLayout.getChildAt(i)
            when (view) {
                is EditText -> {
                    val fieldName = view.tag as? String
                    if (fieldName != null) {
                        // Fields without a stored value (e.g. password) are cleared
                        val value = when (fieldName) {
                            "full_name" -> user.fullName
                            "username" -> user.username
                            "email" -> user.email
                            else -> null
                        }
                        // Tags with no stored value, such as password, are set to an empty string
                        // rather than keeping old text.
                        view.setText(value ?: "")
                    }
                }
                is Spinner -> {
                    if (view.tag == "role") {
                        val adapter = view.adapter as? android.widget.ArrayAdapter<String>
                        // getPosition looks up the role string in the adapter's list. The fallback
                        // of 0 applies only when the adapter is not an ArrayAdapter.
                        val position = adapter?.getPosition(user.role) ?: 0
                        view.setSelection(position)
                    }
                }
                is CheckBox -> {
                    if (view.tag == "is_active") {
                        // Only an isActive value of exactly 1 ticks the box.
                        view.isChecked = user.isActive == 1
                    }
                }
            }
        }
        
        // Populate routes
        selectedRoutes.clear()
        user.assignedRoutes?.let { routesStr ->
            if (routesStr.isNotBlank()) {
                // The split is on comma-plus-space. For example, "A, B, " gives ["A", "B", ""],
                // and the filter leaves {A, B}. "A,B" with no space stays one entry.
                selectedRoutes.addAll(routesStr.split(", ").filter { it.isNotBlank() })
            }
        }
        populateRoutesCheckboxes()
    }
    
    private fun populateRoutesCheckboxes() {
        // Clearing first keeps the list from holding duplicates when both the routes load and
        // populateForm call this.
        routesContainer.removeAllViews()
        allRoutes.forEach { route ->
            val checkbox = CheckBox(requireContext()).apply {
                text = route
                // The checked state is set before the listener is attached, so drawing the initial
                // ticks does not write back into selectedRoutes.
                isChecked = selectedRoutes.contains(route)
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        selectedRoutes.add(route)
                    } else {
                        selectedRoutes.remove(route)
                    }
                }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 4, 0, 4)
                }
            }
            routesContainer.addView(checkbox)
        }
    }
    
    private fun saveUser() {
        val fields = mutableMapOf<String, String>()
        
        // Collect form values
        if (isEditMode) {
            // Only edit mode sends the id, which lets the update target the existing record.
            fields["user_id"] = userId.toString()
        }
        
        // Every direct child is visited, but only tagged inputs produce entries; labels and the
        // routes container fall through the when.
        for (i in 0 until formLayout.childCount) {
            val view = formLayout.getChildAt(i)
            when (view) {
                is EditText -> {
                    val tag = view.tag as? String
                    if (tag != null) {
                        val value = view.text.toString().trim()
                        // Always include password field (even if empty for edit mode)
                        if (value.isNotEmpty() || tag == "password") {
                            fields[tag] = value
                        }
                    }
                }
                is Spinner -> {
                    if (view.tag == "role") {
                        // selectedItem is one of the four role strings, so toString gives the role
                        // name itself.
                        fields["role"] = view.selectedItem.toString()
                    }
                }
                is CheckBox -> {
                    if (view.tag == "is_active") {
                        fields["is_active"] = if (view.isChecked) "1" else "0"
                    }
                }
            }
        }
        
        // Add routes as JSON array
        val routesJson = gson.toJson(selectedRoutes.toList())
        fields["routes"] = routesJson
        
        if (isEditMode) {
            // The same field map goes to either call; only the presence of "user_id" and the
            // chosen method differ.
            viewModel.updateUser(fields)
        } else {
            viewModel.createUser(fields)
        }
    }
}
