/*
 * Room access to the clients table. Its list queries return Flows that emit again whenever the
 * table changes, and each of them sorts by first name and then last name.
 */
package com.zentalix.blizzard.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zentalix.blizzard.data.local.entity.ClientEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ClientDao {
    @Query("SELECT * FROM clients ORDER BY firstName, lastName")
    fun getAllClients(): Flow<List<ClientEntity>>

    /**
     * The route column is cast to TEXT so that the string route keys match whether the stored
     * value is numeric or text; a stored 3 matches "3". An empty routes list matches no rows.
     */
    @Query("""
        SELECT * FROM clients
        WHERE CAST(default_route_for_route_planning AS TEXT) IN (:routes)
        ORDER BY firstName, lastName
    """)
    fun getClientsByRoutes(routes: List<String>): Flow<List<ClientEntity>>

    /**
     * A row matches if any of the four fields contains the text; a NULL field simply fails its own
     * LIKE test. An empty search matches every row with at least one of these fields set, and % or
     * _ typed by the user act as wildcards.
     */
    @Query("""
        SELECT * FROM clients
        WHERE (firstName LIKE '%' || :search || '%'
             OR lastName LIKE '%' || :search || '%'
             OR streetAddress LIKE '%' || :search || '%'
             OR phone LIKE '%' || :search || '%')
        ORDER BY firstName, lastName
    """)
    fun searchClients(search: String): Flow<List<ClientEntity>>

    @Query("SELECT * FROM clients WHERE id = :id")
    suspend fun getClientById(id: Int): ClientEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClient(client: ClientEntity)

    /**
     * With REPLACE, an incoming client whose id already exists overwrites the stored row instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClients(clients: List<ClientEntity>)

    /**
     * The update matches rows by primary key, and a client with no stored row is skipped without
     * an error.
     */
    @Update
    suspend fun updateClient(client: ClientEntity)
    
    @Update
    suspend fun updateClients(clients: List<ClientEntity>)

    @Delete
    suspend fun deleteClient(client: ClientEntity)

    @Query("DELETE FROM clients")
    suspend fun deleteAllClients()
    
    @Query("SELECT COUNT(*) FROM clients")
    suspend fun getClientCount(): Int
}
