/*
 * Checks the Room database's DAOs against an in-memory instance. The instance is built fresh
 * before each test and closed after it, under a plain Application, so nothing of the app starts.
 * Rows go in through EntityMapper from models that Gson parses out of server-shaped JSON. They are
 * read back through the route, search, latest and unsynced queries, and each result is compared as
 * a list of ids.
 */
package com.zentalix.blizzard.data.local

import android.app.Application
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.zentalix.blizzard.data.local.entity.WorkOrderEntity
import com.zentalix.blizzard.data.local.entity.WorkOrderImageEntity
import com.zentalix.blizzard.data.local.mapper.EntityMapper
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.model.Route
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlizzardDatabaseTest {
    private lateinit var db: BlizzardDatabase
    private val gson = Gson()

    @Before
    fun open() {
        // Being in memory, every test starts from empty tables. Main-thread queries are allowed
        // because the tests call the DAOs straight from Robolectric's main thread.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), BlizzardDatabase::class.java)
            .allowMainThreadQueries().build()
    }

    @After
    fun close() = db.close()

    @Test
    fun sitesAreFoundThroughTheirClientsRouteAndByNameOrAddress() = runBlocking {
        // The client carries route North. The site's JSON has no route of its own, so the route
        // queries below can only reach it through client_id 7.
        val client = gson.fromJson("""{"id":7,"client_name":"Acme","route":"North","address":"1 Elm St"}""", Client::class.java)
        val job = gson.fromJson(
            """{"id":3,"client_id":7,"job_name":"Acme Lot","address":"1 Elm St","city":"Dover","service_type":"plow",
               "services":[{"id":11,"job_id":3,"service_type":"plow","enabled":1}]}""",
            Job::class.java
        )
        db.clientDao().insertClient(EntityMapper.toEntity(client))
        db.jobDao().insertJob(EntityMapper.toEntity(job))
        // Each service is mapped with the job id 3 passed in, which is what getServicesByJobIds
        // later looks up.
        db.serviceDao().insertServices(job.services!!.map { EntityMapper.toEntity(it, 3) })

        assertEquals(listOf(7), db.clientDao().getClientsByRoutes(listOf("North")).first().map { it.id })
        assertEquals(listOf(7), db.clientDao().searchClients("Elm").first().map { it.id })
        assertEquals(listOf(3), db.jobDao().getJobsByRoutes(listOf("North")).first().map { it.id })
        // The search term here is the site's city, Dover, so the search matches more than the name
        // field.
        assertEquals(listOf(3), db.jobDao().searchJobsByRoutes(listOf("North"), "Dover").first().map { it.id })
        // A route with no clients gives an empty list rather than null or an error.
        assertEquals(emptyList<Int>(), db.jobDao().getJobsByRoutes(listOf("South")).first().map { it.id })
        // The stored row and its services are joined back into one Job model, so the name and
        // service type survive the round trip.
        val stored = EntityMapper.toModel(db.jobDao().getJobById(3)!!, db.serviceDao().getServicesByJobIds(listOf(3)).map { EntityMapper.toModel(it) })
        assertEquals("Acme Lot", stored.jobName)
        assertEquals(listOf("plow"), stored.services!!.map { it.serviceType })
    }

    @Test
    fun unsyncedWorkOrdersAndPhotosAreListedUntilMarkedSynced() = runBlocking {
        // insertWorkOrder returns the new row id. The first order is still open, with no
        // completedAt, and the second starts later, at 200.
        val first = db.workOrderDao().insertWorkOrder(WorkOrderEntity(jobId = 3, startedAt = 100, completedAt = null, notes = null, workOrderNumber = null))
        val second = db.workOrderDao().insertWorkOrder(WorkOrderEntity(jobId = 3, startedAt = 200, completedAt = 300, notes = null, workOrderNumber = null))
        db.workOrderImageDao().insertWorkOrderImage(WorkOrderImageEntity(workOrderId = second, imagePath = "/a.jpg", serverImagePath = null))

        // The second order is newer by both id and startedAt, 200 over 100, so either ordering
        // gives it.
        assertEquals(second, db.workOrderDao().getLatestWorkOrderForJob(3)!!.id)
        // Both orders start unsynced and come back in insertion order, whether completed or not.
        assertEquals(listOf(first, second), db.workOrderDao().getUnsyncedWorkOrders().map { it.id })
        db.workOrderDao().updateWorkOrder(db.workOrderDao().getWorkOrderById(first)!!.copy(synced = true, serverId = 55))
        val image = db.workOrderImageDao().getUnsyncedImages().single()
        // The image is marked synced by inserting a copy with the same id. The count of 1 below
        // shows this replaces the row rather than adding a second one.
        db.workOrderImageDao().insertWorkOrderImage(image.copy(synced = true))

        assertEquals(listOf(second), db.workOrderDao().getUnsyncedWorkOrders().map { it.id })
        assertEquals(0, db.workOrderImageDao().getUnsyncedImages().size)
        assertEquals(1, db.workOrderImageDao().getImagesByWorkOrderIdSync(second).size)
    }

    @Test
    fun routesAreFoundByNameWhateverTheCase() = runBlocking {
        db.routeDao().insertRoutes(listOf(EntityMapper.toEntity(Route(id = 2, routeName = "North"))))
        // The name lookup ignores case, so nORTH finds North, while a name never stored gives
        // null.
        assertEquals(2, db.routeDao().getRouteByName("nORTH")!!.id)
        assertNull(db.routeDao().getRouteByName("South"))
    }
}
