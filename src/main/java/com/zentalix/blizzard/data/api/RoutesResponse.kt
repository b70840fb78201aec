/*
 * Route list reply whose items() yields an empty list when data is missing.
 */
package com.zentalix.blizzard.data.api

import com.zentalix.blizzard.data.model.Route

data class RoutesResponse(
    val success: Boolean,
    val data: List<Route>? = null,
    val meta: ListMeta? = null,
) {
    fun items(): List<Route> = data ?: emptyList()
}
