/*
 * Wraps a user list response together with list metadata and route names.
 */
package com.zentalix.blizzard.data.api

import com.zentalix.blizzard.data.model.User

data class UsersResponse(
    val success: Boolean,
    val data: List<User>? = null,
    val meta: ListMeta? = null,
    val all_routes: List<String> = emptyList(),
) {
    /**
     * A null data list yields an empty list, so callers need no null check.
     */
    fun items(): List<User> = data.orEmpty()
}
