package com.zentalix.blizzard.util

/**
 * Canonical site-status scheme. These four values are the canonical set.
 *
 * Legacy values (other spellings, color names) are folded to the canonical
 * value by [normalize].
 */
object SiteStatus {
    const val WAITING = "waiting"
    const val IN_PROCESS = "in_process"
    const val DONE = "done"
    const val SKIP = "skip"

    /** Canonical snake_case values, in display order. */
    val ALL = listOf(WAITING, IN_PROCESS, DONE, SKIP)

    /** Default user-facing filter: show only actionable work. */
    val ACTIVE_DEFAULT = setOf(WAITING, IN_PROCESS)

    /**
     * Coerce any incoming status string (any casing/spelling, incl. legacy
     * color names) to one of the four canonical values. Unknown -> waiting.
     */
    fun normalize(raw: String?): String {
        // Null becomes waiting. Hyphens and spaces become underscores before matching, so "In
        // Progress" and "in-progress" both map to in_process.
        val v = raw?.trim()?.lowercase()?.replace('-', '_')?.replace(' ', '_') ?: return WAITING
        return when (v) {
            "waiting", "wait", "green", "blue" -> WAITING
            "in_process", "in_progress", "processing", "inprocess", "yellow" -> IN_PROCESS
            "done", "completed", "complete", "red" -> DONE
            "skip", "skipped", "black" -> SKIP
            else -> if (v in ALL) v else WAITING
        }
    }

    /** Human-readable label for a raw status string. */
    fun label(raw: String?): String = when (normalize(raw)) {
        WAITING -> "Waiting"
        IN_PROCESS -> "In process"
        DONE -> "Done"
        SKIP -> "Skip"
        else -> "Waiting"
    }

    /** Display color name for a raw status string (legacy site-chip keys). */
    fun color(raw: String?): String = when (normalize(raw)) {
        // Produces the legacy color names that normalize accepts. "blue" also normalizes to
        // waiting but is never produced here.
        WAITING -> "green"
        IN_PROCESS -> "yellow"
        DONE -> "red"
        SKIP -> "black"
        else -> "green"
    }

    /**
     * True if [raw] (any casing / legacy spelling) canonicalizes to a member
     * of [filter]. Works whether the filter is expressed in raw values or
     * in the canonical values.
     */
    fun matchesFilter(raw: String?, filter: Set<String>): Boolean {
        // An empty filter matches everything. Filter entries are normalized too, so "red" in the
        // filter matches a raw "completed", and an unknown entry matches waiting sites.
        if (filter.isEmpty()) return true
        val canon = normalize(raw)
        return filter.any { normalize(it) == canon }
    }
}
