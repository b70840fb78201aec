package com.zentalix.blizzard.data.repository

import com.zentalix.blizzard.data.local.entity.ClientEntity
import com.zentalix.blizzard.data.local.mapper.EntityMapper
import com.zentalix.blizzard.data.model.Client
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of [ClientEntity] to a list of [Client] and passes it to [downstream].
 */

internal class ClientsByRoutesMapCollector(private val downstream: FlowCollector<List<Client>>) : FlowCollector<List<ClientEntity>> {
    /**
     * Each upstream list is mapped as a whole, so an empty list is still passed downstream as an
     * empty list.
     */
    override suspend fun emit(value: List<ClientEntity>) = downstream.emit(value.map { EntityMapper.toModel(it) })
}
