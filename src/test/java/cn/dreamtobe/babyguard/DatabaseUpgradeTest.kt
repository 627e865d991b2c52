/*
 * Builds a version-1 BabyGuard database by hand, with three EventRecord rows stored out of time
 * order, then launches MainActivity so RecordManager opens and upgrades it. The test expects the
 * loaded records sorted by time, keeping their ids, with stored event numbers mapped to record
 * types, and the schema version at 2.
 */
package cn.dreamtobe.babyguard

import android.database.sqlite.SQLiteDatabase
import cn.dreamtobe.babyguard.model.EventRecord
import cn.dreamtobe.babyguard.model.RecordManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.TimeZone

/** Alone in its class: the upgrade runs when RecordManager first opens the database. */
@RunWith(RobolectricTestRunner::class)
class DatabaseUpgradeTest {

    @Test
    fun versionOneDatabaseIsUpgradedAndLoadsInTimeOrder() {
        val file = RuntimeEnvironment.getApplication().getDatabasePath("BabyGuard")
        file.parentFile!!.mkdirs()
        // `use` closes this handle before the activity opens the same file, so the app finds it at
        // version 1.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE EventRecord (id INTEGER PRIMARY KEY AUTOINCREMENT, event TINYINT(7), " +
                    "create_at DATETIME DEFAULT CURRENT_TIMESTAMP)")
            // Ids follow insertion order, 1, 2, 3, while the times run middle, earliest, latest,
            // so time order is ids 2, 1, 3.
            for ((event, createAt) in listOf(1 to "2026-12-01 09:30:00", 0 to "2026-12-01 08:15:00", 2 to "2026-12-01 10:00:00")) {
                db.execSQL("INSERT INTO EventRecord (event, create_at) VALUES (?, ?)", arrayOf<Any>(event, createAt))
            }
            db.version = 1
        }

        Robolectric.buildActivity(MainActivity::class.java).setup()

        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun at(time: String) = utc.parse("2026-12-01 $time").time
        assertEquals(listOf(EventRecord(2, EventRecord.nurseType, at("08:15:00")),
                EventRecord(1, EventRecord.sleepType, at("09:30:00")),
                EventRecord(3, EventRecord.awakeType, at("10:00:00"))), RecordManager.records.toList())
        assertEquals(2, RecordManager.database.version)
    }
}
