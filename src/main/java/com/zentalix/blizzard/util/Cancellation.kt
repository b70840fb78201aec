package com.zentalix.blizzard.util

import java.util.concurrent.CancellationException

/** Rethrows the first CancellationException found in this throwable's cause chain. */
fun Throwable.rethrowIfCancellation() {
    val seen = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<Throwable, Boolean>())
    var current: Throwable? = this
    while (current != null && seen.add(current)) {
        if (current is CancellationException) throw current
        current = current.cause
    }
}

/** The same check in the plain form that the repositories call. */
@JvmName("rethrowCancellationOf")
fun rethrowIfCancellation(e: Throwable) = e.rethrowIfCancellation()
