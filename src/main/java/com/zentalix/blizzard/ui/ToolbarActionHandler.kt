package com.zentalix.blizzard.ui

import androidx.appcompat.widget.SearchView

/** A screen that answers MainActivity's toolbar Filter and Search items while it is shown. */
interface ToolbarActionHandler {
    fun onFilterClick()
    fun onSearchClick()
    fun getSearchView(): SearchView?
}
