/*
 * Builds the user list in code and drives it from UsersViewModel. onViewCreated observes users,
 * isLoading and error on the view lifecycle, then calls loadUsers. Each users emission rebuilds
 * every row from scratch. Row taps and Add user both go through openEditor, and Delete asks for
 * confirmation before calling deleteUser.
 */
package com.zentalix.blizzard.ui.users

import android.os.Bundle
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
import com.zentalix.blizzard.data.model.User
import com.zentalix.blizzard.util.UiColors
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint

/**
 * The user accounts, for the superadmin: each row opens UserEditFragment with its "user_id",
 * Delete asks first, and Add user opens the empty form.
 */
@AndroidEntryPoint(Fragment::class)
class UsersFragment : Hilt_UsersFragment() {
    private val viewModel: UsersViewModel by viewModels()
    private lateinit var listLayout: LinearLayout
    private lateinit var progressBar: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        listLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        progressBar = ProgressBar(ctx).apply { visibility = View.GONE }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
            addView(MaterialButton(ctx).apply {
                text = "Add user"
                setOnClickListener { openEditor(0) }
            })
            addView(progressBar)
            // The rows are plain views inside a ScrollView rather than a RecyclerView, so the
            // whole list is built and scrolls as one block.
            addView(ScrollView(ctx).apply { addView(listLayout) })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so
        // listLayout is never touched after onDestroyView.
        viewModel.users.observe(viewLifecycleOwner) { showUsers(it) }
        viewModel.isLoading.observe(viewLifecycleOwner) { progressBar.visibility = if (it) View.VISIBLE else View.GONE }
        // A null error is ignored. A held message toasts again when the view is recreated, because
        // LiveData delivers its current value to each new observer.
        viewModel.error.observe(viewLifecycleOwner) { message ->
            message?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show() }
        }
        // This runs on every view creation, so coming back from the editor reloads the list.
        viewModel.loadUsers()
    }

    private fun showUsers(users: List<User>) {
        val ctx = requireContext()
        listLayout.removeAllViews()
        users.forEach { user ->
            listLayout.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 16, 0, 16)
                addView(TextView(ctx).apply {
                    // A blank or null fullName falls back to the username; for example, fullName
                    // "" with username "jdoe" shows "jdoe" above "jdoe · admin". Only isActive ==
                    // 0 adds " · inactive", so a null value does not.
                    text = "${user.fullName?.takeIf { it.isNotBlank() } ?: user.username}\n" +
                        "${user.username} · ${user.role}" + if (user.isActive == 0) " · inactive" else ""
                    setTextColor(UiColors.primaryText(ctx))
                    // Zero width with weight 1 lets the text fill whatever space the Delete button
                    // leaves.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    setOnClickListener { openEditor(user.id) }
                })
                addView(MaterialButton(ctx).apply {
                    text = "Delete"
                    setOnClickListener { confirmDelete(user) }
                })
            })
        }
        // This is added after the loop, so the placeholder appears only for an empty list.
        if (users.isEmpty()) listLayout.addView(TextView(ctx).apply { text = "No users" })
    }

    private fun confirmDelete(user: User) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Delete user")
            .setMessage("Delete ${user.username}?")
            .setPositiveButton("Delete") { _, _ -> viewModel.deleteUser(user.id) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** An id of 0 opens the form for a new user. */
    private fun openEditor(userId: Int) {
        val fragment = UserEditFragment().apply {
            arguments = Bundle().apply { putInt("user_id", userId) }
        }
        // When the fragment is detached, activity is null and the click does nothing.
        // addToBackStack lets Back return to this list.
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.fragmentContainer, fragment)
            ?.addToBackStack(null)
            ?.commit()
    }
}
