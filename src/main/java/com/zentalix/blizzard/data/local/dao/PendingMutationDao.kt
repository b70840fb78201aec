/*
 * Room access to the offline mutation queue. Both read queries order by createdAt, so the oldest
 * mutation comes first. insert returns the new row id, update records changes such as attempts or
 * lastError, and deleteById removes an entry once it has been dealt with.
 */
package com.zentalix.blizzard.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zentalix.blizzard.data.local.entity.PendingMutationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingMutationDao {
    @Query("SELECT * FROM pending_mutations ORDER BY createdAt ASC")
    suspend fun getAll(): List<PendingMutationEntity>

    @Query("SELECT * FROM pending_mutations ORDER BY createdAt ASC")
    fun observeAll(): Flow<List<PendingMutationEntity>>

    @Query("SELECT COUNT(*) FROM pending_mutations")
    fun observeCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM pending_mutations")
    suspend fun count(): Int

    /**
     * Returns one id for each queued mutation that names a job, so a job with two pending
     * mutations appears twice.
     */
    @Query("SELECT jobId FROM pending_mutations WHERE jobId IS NOT NULL")
    suspend fun pendingJobIds(): List<Int>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: PendingMutationEntity): Long

    @Update
    suspend fun update(item: PendingMutationEntity)

    @Query("DELETE FROM pending_mutations WHERE id = :id")
    suspend fun deleteById(id: Long)
}
