/*
 * Turns clients, jobs and service lists into short display strings for names, addresses and
 * services. The name functions try their sources in a fixed order and end with the literal Client,
 * so they never return an empty string. Service labels are built from type slugs, with underscores
 * read as spaces.
 */
package com.zentalix.blizzard.util

import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.model.Service

object ClientLabels {
    /** Prefer business name; fall back to person name. */
    fun displayName(client: Client): String {
        // The company name wins when it has non-space text; otherwise first and last name are
        // joined, skipping nulls.
        client.companyName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val person = listOfNotNull(client.firstName, client.lastName).joinToString(" ").trim()
        if (person.isNotEmpty()) return person
        return client.clientName.trim().ifEmpty { "Client" }
    }

    /**
     * The order differs from displayName: the client's company, then the job's own first and last
     * names, then everything displayName tries on the client. The job's client name is used only
     * when no client is given.
     */
    fun displayNameFromJob(job: Job, client: Client?): String {
        client?.companyName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val person = listOfNotNull(job.firstName, job.lastName).joinToString(" ").trim()
        if (person.isNotEmpty()) return person
        client?.let { return displayName(it) }
        return job.clientName?.trim()?.takeIf { it.isNotEmpty() } ?: "Client"
    }

    /**
     * For example, address 12 Elm St, city null, state NY and zip 10001 give 12 Elm St, NY 10001.
     * With every part null the list is empty, so No address is returned.
     */
    fun formatAddress(job: Job): String {
        val loc = listOfNotNull(job.physicalState, job.physicalZip).joinToString(" ").trim()
        return listOfNotNull(job.physicalAddress, job.physicalCity, loc.ifEmpty { null })
            .joinToString(", ")
            .ifBlank { "No address" }
    }

    fun serviceLabel(type: String): String {
        val underscored = type.replace('_', ' ').trim()
        val band = Regex("""^(plow|shovel) (\d+) (\d+)$""", RegexOption.IGNORE_CASE).matchEntire(underscored)
        if (band != null) {
            val prefix = band.groupValues[1].replaceFirstChar { it.uppercaseChar() }
            return "$prefix${band.groupValues[2]}${band.groupValues[3]}"
        }
        val plus = Regex("""^(plow|shovel) (\d+) plus$""", RegexOption.IGNORE_CASE).matchEntire(underscored)
        if (plus != null) {
            val prefix = plus.groupValues[1].replaceFirstChar { it.uppercaseChar() }
            return "$prefix${plus.groupValues[2]}"
        }
        return underscored.split(' ').joinToString(" ") { it.replaceFirstChar { c -> c.uppercaseChar() } }
    }

    fun serviceSummary(services: List<Service>?): String {
        val list = services ?: emptyList()
        // A null enabled flag counts as enabled; only an explicit 0 drops the service.
        val enabled = list.filter { (it.enabled ?: 1) != 0 }
        return enabled.map { svc ->
            when {
                // Every plow and shovel variant collapses to one word, so distinct leaves one
                // entry per family.
                svc.serviceType.startsWith("plow") -> "Plowing"
                svc.serviceType.startsWith("shovel") -> "Shoveling"
                else -> serviceLabel(svc.serviceType)
            }
        }.distinct().joinToString("")
    }

    /** Human-readable list of enabled service names. */
    fun enabledServiceNames(services: List<Service>?): String {
        // Prefers an explicit name, otherwise the type title-cased word by word, and removes
        // duplicates.
        if (services.isNullOrEmpty()) return ""
        return services.filter { (it.enabled ?: 1) != 0 }
            .map { svc ->
                svc.serviceName?.takeIf { it.isNotBlank() }
                    ?: svc.serviceType.replace('_', ' ').split(' ')
                        .joinToString(" ") { w -> w.replaceFirstChar { it.uppercaseChar() } }
            }
            .distinct()
            .joinToString(", ")
    }
}
