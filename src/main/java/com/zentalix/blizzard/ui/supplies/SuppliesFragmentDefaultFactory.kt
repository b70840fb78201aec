package com.zentalix.blizzard.ui.supplies

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import kotlin.Lazy

/**
 * Supplies the default ViewModelProvider.Factory, preferring the factory of the
 * lazily resolved ViewModelStoreOwner and falling back to the fragment's own.
 */
class SuppliesFragmentDefaultFactory(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Reading value resolves the lazy owner here, on first use, not when this factory is
        // constructed.
        val owner = ownerDelegate.value
        // If owner implements HasDefaultViewModelProviderFactory,
        // use its default factory
        (owner as? androidx.lifecycle.HasDefaultViewModelProviderFactory)?.let {
            // The labelled return exits invoke itself, so the fallback below runs only for owners
            // without a default factory.
            return@invoke it.defaultViewModelProviderFactory
        }
        // Fallback to fragment's own factory if owner doesn't provide one
        return fragment.defaultViewModelProviderFactory
    }
}
