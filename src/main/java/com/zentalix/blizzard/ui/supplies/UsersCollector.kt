/*
 * Fills the user spinner from each non-empty user list. It stores the new adapter in the shared
 * Ref, then preselects the signed-in user when the view model reports an id found in the list.
 */
package com.zentalix.blizzard.ui.supplies

import android.widget.ArrayAdapter
import android.widget.Spinner

import com.zentalix.blizzard.data.model.User

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class UsersCollector<T>(
    private val userAdapter: Ref.ObjectRef<ArrayAdapter<String>?>,
    private val fragment: SuppliesFragment,
    private val userSpinner: Spinner,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        val users = value as List<User>
        // An empty list keeps the previous adapter and selection.
        if (users.isEmpty()) return
        userAdapter.element =
            ArrayAdapter(
                fragment.requireContext(),
                android.R.layout.simple_spinner_item,
                users.map { user -> user.fullName?.takeIf { it.isNotBlank() } ?: user.username },
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        userSpinner.adapter = userAdapter.element
        // Default-select the currently signed-in user
        val currentId = fragment.viewModel.getCurrentUserId()
        if (currentId != null) {
            val idx = users.indexOfFirst { it.id == currentId }
            // Indices line up because the adapter was built from users in the same order; a
            // missing id gives -1 and the spinner keeps its default.
            if (idx >= 0) userSpinner.setSelection(idx)
        }
    }
}
