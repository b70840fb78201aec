/*
 * Chooses display strings for the snow and landscaping brands using slug, which isBlizzard and
 * isGreenly test for a substring; most functions branch on one of these two flags. As written,
 * slug is always blizzard, so isBlizzard is true and isGreenly is false. serviceDisplayName does
 * not depend on the brand and turns a service's name, pricing mode, family and type into a label.
 */
package com.zentalix.blizzard.util

/** Blizzard vs Greenly display copy, chosen from the brand slug. */
object BrandUi {

    val slug: String get() = "blizzard".lowercase()
    val isBlizzard: Boolean get() = slug.contains("blizzard")
    val isGreenly: Boolean get() = slug.contains("green")

    // ── Work orders: snow (plow/shovel) vs landscaping ────────────────────────

    fun defaultServiceType(): String = if (isGreenly) "" else "plow"

    fun serviceTypeOptions(): List<String> =
        if (isGreenly) {
            listOf("", "fertilize", "cleanup", "mulch", "other")
        } else {
            listOf("plow", "deice", "shovel", "storm_cleanup", "other")
        }

    fun showsSnowDepth(): Boolean = isBlizzard

    fun workOrderDepthLabel(): String =
        if (isBlizzard) "Snow depth" else "Service details"

    fun siteNotesLabel(): String =
        if (isBlizzard) "Service notes" else "Site notes"

    /** Resolve a display label for a work-order line/service type slug. */
    fun serviceDisplayName(
        serviceName: String?,
        serviceType: String,
        family: String? = null,
        pricingMode: String? = null,
    ): String {
        // A non-blank explicit name always wins. Otherwise, depth-band plow and shovel families
        // map directly, and any other family falls through to the type rules.
        if (!serviceName.isNullOrBlank()) return serviceName
        if (pricingMode == "depth_band") {
            when (family) {
                "plow" -> return "Plowing"
                "shovel" -> return "Shoveling"
            }
        }
        // The checks run in order and the prefix tests come first, so plow_4_8 gives Plowing. An
        // unknown type such as salt_run becomes Salt run, with only its first letter uppercased.
        return when {
            serviceType.startsWith("plow") -> "Plowing"
            serviceType.startsWith("shovel") -> "Shoveling"
            serviceType == "deice" -> ""
            serviceType == "storm_cleanup" -> "Storm cleanup"
            serviceType == "" -> "Mowing"
            serviceType == "fertilize" -> "Fertilize"
            serviceType == "cleanup" -> "Cleanup"
            serviceType == "mulch" -> "Mulch"
            else -> serviceType.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }

    /** Unit shown next to inventory quantity. */
    fun inventoryUnitLabel(fallback: String = ""): String =
        if (isGreenly) {
            fallback.trim().takeIf { it.isNotEmpty() && !it.equals("", ignoreCase = true) } ?: ""
        } else {
            fallback.trim().ifEmpty { "" }
        }

    fun containerSizeLabel(): String =
        if (isGreenly) "Container size *" else "Bucket size *"

    fun containerCountLabel(): String =
        if (isGreenly) "Number of containers *" else "Number of buckets *"

    fun containerCountHint(): String =
        if (isGreenly) "Enter number of containers" else "Enter number of buckets"

    fun quantityPerContainerLabel(sizeLabel: String, amount: Double): String {
        // The pattern drops trailing zeros and keeps at most four decimals: 2.0 prints 2, 1.5
        // prints 1.5 and 0.123456 prints 0.1235.
        val fmt = java.text.DecimalFormat("0.####")
        return if (isGreenly) {
            "$sizeLabel (${fmt.format(amount)} units/container)"
        } else {
            "$sizeLabel (${fmt.format(amount)} tons/bucket)"
        }
    }

    fun calculatedQuantityLabel(amount: Double): String {
        val fmt = java.text.DecimalFormat("0.####")
        return if (isGreenly) {
            "Calculated quantity: ${fmt.format(amount)}"
        } else {
            "Calculated tons: ${fmt.format(amount)}"
        }
    }
}
