/*
 * Wraps a fragment as a no-argument function that returns that same instance.
 */
package com.zentalix.blizzard.ui.workorder

import androidx.fragment.app.Fragment

class WorkOrderDetailFragmentOwner(private val fragment: Fragment) :
    kotlin.jvm.functions.Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}
