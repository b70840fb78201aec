package com.zentalix.blizzard.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Отложенная мутация. Тип мутации хранится строкой в [PendingMutationEntity.kind].
 */
@Entity(tableName = "pending_mutations", indices = [Index("kind"), Index("jobId")])
data class PendingMutationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    /** Связанный job, если применимо. */
    val jobId: Int? = null,
    /** Полный payload мутации, сериализованный в JSON. */
    val payloadJson: String,
    val createdAt: Long = System.currentTimeMillis(),
    val attempts: Int = 0,
    val lastError: String? = null
) {
    /**
     * Values stored in kind. Rows already saved keep their old string, so changing a value here
     * leaves those rows matching none of these constants.
     */
    companion object {
        const val KIND_UPDATE_JOB_STATUS = "UPDATE_JOB_STATUS"
        const val KIND_LOG_SUPPLY_REMOVAL = "LOG_SUPPLY_REMOVAL"
        const val KIND_RESET_ROUTE = "RESET_ROUTE"
        const val KIND_SAVE_JOB = "SAVE_JOB"
    }
}
