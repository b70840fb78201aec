/*
 * Client list reply whose items() turns a missing data field into an empty list.
 */
package com.zentalix.blizzard.data.api

import com.zentalix.blizzard.data.model.Client

data class ClientsResponse(
    val success: Boolean,
    val data: List<Client>? = null,
    val meta: ListMeta? = null,
    val highlight_id: Int? = null,
) {
    fun items(): List<Client> = data ?: emptyList()
}
