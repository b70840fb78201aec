/*
 * Paging, search, sort and filter details sent with list replies, defaulting to page 1, 50 per
 * page, ascending.
 */
package com.zentalix.blizzard.data.api

data class ListMeta(
    val total: Int = 0,
    val page: Int = 1,
    val per_page: Int = 50,
    val last_page: Int = 1,
    val q: String = "",
    val sort: String? = null,
    val dir: String = "asc",
    val filters: Map<String, String> = emptyMap(),
)
