package com.zentalix.blizzard.data.repository

import com.zentalix.blizzard.data.local.entity.ClientEntity
import com.zentalix.blizzard.data.model.Client
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of [Client] lists mapped from an [upstream] flow of [ClientEntity] lists.
 */

internal class ClientsByRoutesMapFlow(private val upstream: Flow<List<ClientEntity>>) : Flow<List<Client>> {
    /**
     * Nothing runs until collected, and each collect starts a fresh upstream collection that feeds
     * the given collector.
     */
    override suspend fun collect(collector: FlowCollector<List<Client>>) {
        upstream.collect(ClientsByRoutesMapCollector(collector))
    }
}
