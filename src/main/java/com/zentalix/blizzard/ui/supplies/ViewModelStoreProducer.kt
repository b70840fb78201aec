/*
 * Returns the owner's view model store, resolving the lazy owner on the first call and reusing it
 * after that.
 */
package com.zentalix.blizzard.ui.supplies

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import kotlin.Lazy

class ViewModelStoreProducer(
    private val ownerLazy: Lazy<ViewModelStoreOwner>,
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = ownerLazy.value.viewModelStore
}
