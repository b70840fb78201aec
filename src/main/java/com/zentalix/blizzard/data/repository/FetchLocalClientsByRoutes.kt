package com.zentalix.blizzard.data.repository

import com.zentalix.blizzard.data.local.entity.ClientEntity
import kotlinx.coroutines.flow.first

internal suspend fun ClientsRepository.fetchLocalClientsByRoutes(selectedRoutes: Set<String>, search: String?): List<ClientEntity> =
    if (selectedRoutes.isEmpty()) {
        if (search != null) {
            database.clientDao().searchClients("%$search%").first()
        } else {
            database.clientDao().getAllClients().first()
        }
    } else {
        // Primary: resolve clients via jobs that are on the selected routes
        val jobs = database.jobDao().getJobsByRoutes(selectedRoutes.toList()).first()
        // Jobs with no client id are skipped, and duplicate ids are dropped.
        val clientIdsFromJobs = jobs.mapNotNull { it.clientId }.distinct()
        val all = database.clientDao().getAllClients().first()
        // Falls back to the route lookup on clients only when no job on those routes names a
        // client.
        val resolved = if (clientIdsFromJobs.isNotEmpty()) {
            all.filter { it.id in clientIdsFromJobs }
        } else {
            database.clientDao().getClientsByRoutes(selectedRoutes.toList()).first()
        }
        // A search narrows the routes' clients to those the search lookup also finds.
        val matching = search?.let { database.clientDao().searchClients("%$it%").first().map { c -> c.id } }
        if (matching != null) resolved.filter { it.id in matching } else resolved
    }
