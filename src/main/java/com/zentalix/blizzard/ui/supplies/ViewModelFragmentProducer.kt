/*
 * A function that returns the fragment it was built with.
 */
package com.zentalix.blizzard.ui.supplies

import androidx.fragment.app.Fragment

class ViewModelFragmentProducer(
    private val fragment: Fragment,
) : Function0<Fragment> {
    override fun invoke(): Fragment = fragment
}
