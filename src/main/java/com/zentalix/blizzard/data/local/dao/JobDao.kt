/*
 * Room access to the jobs table, with queries by client, by id and by route. The route queries
 * join each job to its client and filter on the client's default route, so a job's route comes
 * from its client rather than from the job row. Flow-returning queries emit again whenever the
 * tables they read change.
 */
package com.zentalix.blizzard.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zentalix.blizzard.data.local.entity.JobEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface JobDao {
    @Query("SELECT * FROM jobs WHERE clientId = :clientId")
    fun getJobsByClientId(clientId: Int): Flow<List<JobEntity>>

    /**
     * The inner join drops jobs whose clientId has no matching client row, and the route is cast
     * to TEXT the same way as in ClientDao.getClientsByRoutes.
     */
    @Query("""
        SELECT j.*
        FROM jobs j
        INNER JOIN clients c ON j.clientId = c.id
        WHERE CAST(c.default_route_for_route_planning AS TEXT) IN (:routes)
        ORDER BY j.serviceName
    """)
    fun getJobsByRoutes(routes: List<String>): Flow<List<JobEntity>>

    /**
     * Both conditions must hold: the client's route is in the list and at least one of the four
     * job fields contains the search text. A search of "" therefore returns every job on those
     * routes that has at least one of these fields set.
     */
    @Query("""
        SELECT j.*
        FROM jobs j
        INNER JOIN clients c ON j.clientId = c.id
        WHERE CAST(c.default_route_for_route_planning AS TEXT) IN (:routes)
        AND (j.serviceName LIKE '%' || :search || '%'
             OR j.streetAddress LIKE '%' || :search || '%'
             OR j.jobType LIKE '%' || :search || '%'
             OR j.city LIKE '%' || :search || '%')
        ORDER BY j.serviceName
    """)
    fun searchJobsByRoutes(routes: List<String>, search: String): Flow<List<JobEntity>>

    @Query("SELECT * FROM jobs ORDER BY serviceName")
    fun getAllJobs(): Flow<List<JobEntity>>

    @Query("SELECT * FROM jobs WHERE id = :id")
    suspend fun getJobById(id: Int): JobEntity?

    @Query("SELECT * FROM jobs WHERE latitude IS NOT NULL AND longitude IS NOT NULL")
    fun getJobsWithCoordinates(): Flow<List<JobEntity>>

    /**
     * REPLACE overwrites a stored job that has the same primary key, which lets a sync write
     * server rows directly.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertJob(job: JobEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertJobs(jobs: List<JobEntity>)

    @Update
    suspend fun updateJob(job: JobEntity)
    
    @Update
    suspend fun updateJobs(jobs: List<JobEntity>)

    @Delete
    suspend fun deleteJob(job: JobEntity)

    /**
     * Only the jobs rows are removed; the caller handles the client and that client's services.
     */
    @Query("DELETE FROM jobs WHERE clientId = :clientId")
    suspend fun deleteJobsByClientId(clientId: Int)

    @Query("DELETE FROM jobs")
    suspend fun deleteAllJobs()
}
