/*
 * Calls the wrapped producer and casts its result to ViewModelStoreOwner; any other result throws
 * ClassCastException.
 */
package com.zentalix.blizzard.ui.supplies

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelOwnerProducer(
    private val ownerProducer: () -> Any,
) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner = ownerProducer() as ViewModelStoreOwner
}
