/*
 * Reads client entities once, through the search lookup when a term is given, otherwise from the
 * full client list.
 */
package com.zentalix.blizzard.data.repository

import com.zentalix.blizzard.data.local.entity.ClientEntity
import kotlinx.coroutines.flow.first

internal suspend fun ClientsRepository.fetchLocalClients(search: String?): List<ClientEntity> =
    if (search != null) {
        // The term is wrapped in percent signs, so "ann" is passed as "%ann%".
        database.clientDao().searchClients("%$search%").first()
    } else {
        database.clientDao().getAllClients().first()
    }
