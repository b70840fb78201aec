/*
 * Defines the app's Room database, with eight entity tables at schema version 9, one DAO accessor
 * per table group, and migration objects that step an older on-disk schema forward one version at
 * a time. Each migration runs raw SQL, so the columns, nullability, foreign keys and index names
 * it produces must match what Room derives from the entity classes, or Room's schema check fails
 * when the database opens. When the migrations are passed to the Room builder, Room chains them in
 * version order; a version 3 database, for example, runs 3→4, 4→5 and so on up to 8→9.
 */
package com.zentalix.blizzard.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zentalix.blizzard.data.local.converter.Converters
import com.zentalix.blizzard.data.local.dao.ClientDao
import com.zentalix.blizzard.data.local.dao.JobDao
import com.zentalix.blizzard.data.local.dao.PendingMutationDao
import com.zentalix.blizzard.data.local.dao.RouteDao
import com.zentalix.blizzard.data.local.dao.ServiceDao
import com.zentalix.blizzard.data.local.dao.WorkOrderDao
import com.zentalix.blizzard.data.local.dao.WorkOrderImageDao
import com.zentalix.blizzard.data.local.dao.WorkOrderServiceDao
import com.zentalix.blizzard.data.local.entity.ClientEntity
import com.zentalix.blizzard.data.local.entity.JobEntity
import com.zentalix.blizzard.data.local.entity.PendingMutationEntity
import com.zentalix.blizzard.data.local.entity.RouteEntity
import com.zentalix.blizzard.data.local.entity.ServiceEntity
import com.zentalix.blizzard.data.local.entity.WorkOrderEntity
import com.zentalix.blizzard.data.local.entity.WorkOrderImageEntity
import com.zentalix.blizzard.data.local.entity.WorkOrderServiceEntity

/**
 * Room compares this version with the one stored in the file and needs an unbroken chain of
 * migrations between them, so any schema change means raising this number and adding a matching
 * Migration below; exportSchema writes each version's schema as JSON at build time.
 */
@Database(
    entities = [
        ClientEntity::class,
        JobEntity::class,
        ServiceEntity::class,
        WorkOrderEntity::class,
        WorkOrderServiceEntity::class,
        WorkOrderImageEntity::class,
        PendingMutationEntity::class,
        RouteEntity::class
    ],
    version = 9,
    exportSchema = true
)
/**
 * Registers the List<String> converters so that list-typed entity fields can be stored as single
 * TEXT columns.
 */
@TypeConverters(Converters::class)
abstract class BlizzardDatabase : RoomDatabase() {
    abstract fun clientDao(): ClientDao
    abstract fun jobDao(): JobDao
    abstract fun routeDao(): RouteDao
    abstract fun serviceDao(): ServiceDao
    abstract fun workOrderDao(): WorkOrderDao
    abstract fun workOrderServiceDao(): WorkOrderServiceDao
    abstract fun workOrderImageDao(): WorkOrderImageDao
    abstract fun pendingMutationDao(): PendingMutationDao

    companion object {
        /**
         * Adds a nullable jobStatus column and creates the three work-order tables; cascading keys
         * mean deleting a job removes its work orders, and through them their service lines and
         * images, while deleting a service only nulls serviceId on its lines.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Ensure foreign key enforcement during migration operations
                database.execSQL("PRAGMA foreign_keys = ON")
                
                // Add jobStatus column to jobs table
                database.execSQL("ALTER TABLE jobs ADD COLUMN jobStatus TEXT")
                
                // Create workorders table
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS workorders (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        jobId INTEGER NOT NULL,
                        startedAt INTEGER NOT NULL,
                        completedAt INTEGER,
                        notes TEXT,
                        workOrderNumber TEXT,
                        synced INTEGER NOT NULL DEFAULT 0,
                        lastSynced INTEGER NOT NULL,
                        FOREIGN KEY(jobId) REFERENCES jobs(id) ON DELETE CASCADE
                    )
                """.trimIndent())
                
                // Create workorder_services table
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS workorder_services (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        workOrderId INTEGER NOT NULL,
                        serviceId INTEGER,
                        serviceType TEXT NOT NULL,
                        amount REAL,
                        notes TEXT,
                        lastSynced INTEGER NOT NULL,
                        FOREIGN KEY(workOrderId) REFERENCES workorders(id) ON DELETE CASCADE,
                        FOREIGN KEY(serviceId) REFERENCES services(id) ON DELETE SET NULL
                    )
                """.trimIndent())
                
                // Create workorder_images table
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS workorder_images (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        workOrderId INTEGER NOT NULL,
                        imagePath TEXT NOT NULL,
                        serverImagePath TEXT,
                        synced INTEGER NOT NULL DEFAULT 0,
                        lastSynced INTEGER NOT NULL,
                        FOREIGN KEY(workOrderId) REFERENCES workorders(id) ON DELETE CASCADE
                    )
                """.trimIndent())
                
                // Create indices for efficient queries
                database.execSQL("CREATE INDEX IF NOT EXISTS index_workorders_jobId ON workorders(jobId)")
                // Index names follow the index_<table>_<column> form that Room generates, so these
                // line up with the indices the entities declare.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_workorders_synced ON workorders(synced)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_workorder_services_workOrderId ON workorder_services(workOrderId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_workorder_services_serviceId ON workorder_services(serviceId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_workorder_images_workOrderId ON workorder_images(workOrderId)")
            }
        }
        
        /**
         * Existing rows get a status worked out from their timestamps; a row with completedAt set
         * is 'completed' whatever startedAt holds, and one with only startedAt set becomes
         * 'processing'.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Add status column to workorders table
                database.execSQL("ALTER TABLE workorders ADD COLUMN status TEXT")
                
                // Populate status for existing work orders based on completedAt and startedAt
                database.execSQL("""
                    UPDATE workorders 
                    SET status = CASE 
                        WHEN completedAt IS NOT NULL THEN 'completed'
                        WHEN startedAt IS NOT NULL THEN 'processing'
                        ELSE 'pending'
                    END
                    WHERE status IS NULL
                """.trimIndent())
            }
        }

        /**
         * Creates the pending_mutations queue, where each row holds a kind, an optional jobId, a
         * JSON payload, a retry count in attempts and the last error text.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS pending_mutations (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        kind TEXT NOT NULL,
                        jobId INTEGER,
                        payloadJson TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        attempts INTEGER NOT NULL,
                        lastError TEXT
                    )
                """.trimIndent())
                // Indices on kind and jobId back lookups by mutation type and by job, for example
                // the jobId read in PendingMutationDao.pendingJobIds.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_pending_mutations_kind ON pending_mutations(kind)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_pending_mutations_jobId ON pending_mutations(jobId)")
            }
        }
        
        /**
         * ALTER TABLE ADD COLUMN can only add these columns as nullable here, so existing clients
         * read back NULL for both.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE clients ADD COLUMN companyName TEXT")
                database.execSQL("ALTER TABLE clients ADD COLUMN phone TEXT")
            }
        }

        /**
         * Depth range and completion percentage are all nullable, so work orders and service lines
         * from before this version keep NULL in them.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE workorders ADD COLUMN depthBand TEXT")
                database.execSQL("ALTER TABLE workorders ADD COLUMN depthMinIn REAL")
                database.execSQL("ALTER TABLE workorders ADD COLUMN depthMaxIn REAL")
                database.execSQL("ALTER TABLE workorder_services ADD COLUMN completionPct INTEGER")
            }
        }

        /**
         * SQLite cannot drop a foreign key in place, so the table is rebuilt without the serviceId
         * reference to services; deleting a service then no longer touches its work-order lines,
         * and serviceId becomes a plain nullable integer.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS workorder_services_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        workOrderId INTEGER NOT NULL,
                        serviceId INTEGER,
                        serviceType TEXT NOT NULL,
                        amount REAL,
                        notes TEXT,
                        completionPct INTEGER,
                        lastSynced INTEGER NOT NULL,
                        FOREIGN KEY(workOrderId) REFERENCES workorders(id) ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Rows are copied with their existing ids, so references from elsewhere stay valid
                // and AUTOINCREMENT goes on numbering above the highest copied id.
                database.execSQL(
                    """
                    INSERT INTO workorder_services_new
                        (id, workOrderId, serviceId, serviceType, amount, notes, completionPct, lastSynced)
                    SELECT id, workOrderId, serviceId, serviceType, amount, notes, completionPct, lastSynced
                    FROM workorder_services
                    """.trimIndent()
                )
                // The copy must finish before this drop, because dropping the table deletes its
                // rows and its indices.
                database.execSQL("DROP TABLE workorder_services")
                database.execSQL("ALTER TABLE workorder_services_new RENAME TO workorder_services")
                // Both indices went away with the old table, so they are created again under the
                // same names for Room's schema check.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_workorder_services_workOrderId ON workorder_services(workOrderId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_workorder_services_serviceId ON workorder_services(serviceId)")
            }
        }

        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Capture coordinates are nullable REAL, so work orders saved without a location
                // keep NULL.
                database.execSQL("ALTER TABLE workorders ADD COLUMN captureLatitude REAL")
                database.execSQL("ALTER TABLE workorders ADD COLUMN captureLongitude REAL")
            }
        }

        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Catalog fields
                database.execSQL("ALTER TABLE services ADD COLUMN serviceName TEXT")
                // All catalog columns are nullable; requirePhoto and quantityAllowed are INTEGER
                // because Room stores Boolean values as 0 or 1.
                database.execSQL("ALTER TABLE services ADD COLUMN family TEXT")
                database.execSQL("ALTER TABLE services ADD COLUMN billingKind TEXT")
                database.execSQL("ALTER TABLE services ADD COLUMN unitLabel TEXT")
                database.execSQL("ALTER TABLE services ADD COLUMN pricingMode TEXT")
                database.execSQL("ALTER TABLE services ADD COLUMN unitPrice REAL")
                database.execSQL("ALTER TABLE services ADD COLUMN requirePhoto INTEGER")
                database.execSQL("ALTER TABLE services ADD COLUMN quantityAllowed INTEGER")
                // Quantity on work order services
                database.execSQL("ALTER TABLE workorder_services ADD COLUMN quantity REAL")
            }
        }
    }
}
