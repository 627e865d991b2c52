/*
 * Stores event records in a SQLite table, mirrors the newest of them in an in-memory list and
 * remembers the last operation so it can be undone. The object opens the database and loads the
 * list the first time it is touched. Each add writes a row, appends to the list, drops the oldest
 * entry once the list is over its cap, marks the record as pending and returns a DisplayEntry
 * whose snackbar offers undo. undoLast then reverses that pending operation in both the table and
 * the list. DatabaseHelper creates the schema and fills the new millisecond column when moving a
 * version 1 database to version 2.
 */
package cn.dreamtobe.babyguard.model

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.support.design.widget.Snackbar
import android.util.SparseArray
import android.view.View

import cn.dreamtobe.babyguard.MyApplication
import cn.dreamtobe.babyguard.R
import cn.dreamtobe.babyguard.analytics.EventLogger
import cn.dreamtobe.babyguard.util.DateFormats

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale

object RecordManager {

    val instance = this

    val tableName = "EventRecord"

    val idColumn = "id"

    private val eventColumn = "event"

    private val createdAtColumn = "create_at"

    private val timestampColumn = "operate_timestamp"

    /**
     * Loaded oldest first from the newest rows; adds append to the end without re-sorting, while
     * an undone remove re-sorts by timestamp.
     */
    val recordList = ArrayList<EventRecord>()

    /**
     * Returns a new array copied from the list on each access.
     */
    val records: Array<EventRecord>
        get() = recordList.toTypedArray()

    private val maxDisplaySize = 60

    private val maxCacheSize = 100

    val database: SQLiteDatabase

    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    private var lastOperation = Operation.add

    /**
     * The record undoLast will act on, paired with lastOperation; it is set to null once undone,
     * so a second undo throws.
     */
    private var pendingRecord: EventRecord? = null

    init {
        val context: Context = MyApplication.APP
        database = DatabaseHelper(context).writableDatabase
        // Construction fails unless the display cap is below the cache cap; 60 < 100 passes.
        require(maxDisplaySize < maxCacheSize) {
            "Max Display Size must be less than Max Cache Size"
        }
        loadRecords()
    }

    // Calling this only makes sure the object has been initialized.
    fun prepare() {
    }

    fun loadRecords() {
        recordList.clear()

        // The query returns the 100 newest rows, newest first; walking the cursor from last to
        // first fills the list oldest first, so timestamps 30, 20, 10 are added as 10, 20, 30.
        val cursor = database.rawQuery("SELECT * FROM $tableName ORDER BY $timestampColumn DESC LIMIT $maxCacheSize", null)
        cursor.use {
            if (it.moveToLast()) {
                do {
                    val id = it.getLong(it.getColumnIndex(idColumn))
                    // The type sits in a small integer column and is read as a Short before it is
                    // narrowed to the type byte.
                    val event = it.getShort(it.getColumnIndex(eventColumn)).toByte()
                    val timestamp = it.getLong(it.getColumnIndex(timestampColumn))
                    recordList.add(EventRecord(id, event, timestamp))
                } while (it.moveToPrevious())
            }
        }

    }

    fun clearAll() {
        database.execSQL("delete from $tableName")
        recordList.clear()
    }

    fun undoLast() {
        // Runs with the pending record as this, so id, type and timestamp below refer to it.
        pendingRecord.run {
            if (this == null) {
                throw IllegalAccessException()
            }
            // Cleared before the change so the same operation cannot be undone twice.
            pendingRecord = null
            when (lastOperation) {
                RecordManager.Operation.add -> {
                    // The record can be missing from the list if it was trimmed from the cache;
                    // the row is deleted either way.
                    val record = recordList.firstOrNull { it.id == this.id }
                    if (record != null) {
                        recordList.remove(record)
                    }
                    database.execSQL("DELETE FROM $tableName WHERE $idColumn = $id")
                }

                // Puts the row back under its old id and re-sorts, because the restored record may
                // be older than records already in the list.
                RecordManager.Operation.remove -> {
                    val data = ContentValues()
                    data.put(idColumn, id)
                    data.put(eventColumn, type)
                    data.put(timestampColumn, timestamp)
                    database.insert(tableName, null, data)
                    recordList.add(this)
                    Collections.sort(recordList, TimestampComparator)
                }

            }
            // Logged after the change, with the operation name, the record time and the raw type
            // byte.
            Answers.getInstance()
                    .logCustom(CustomEvent("Repeal")
                            .putCustomAttribute("operate", "${lastOperation}")
                            .putCustomAttribute("time", EventLogger.createFormat().format(timestamp))
                            .putCustomAttribute("event", type))
        }
    }

    fun addNurse(createAt: Long): DisplayEntry = insertRecord(EventRecord.nurseType, createAt)

    fun addSleep(createAt: Long): DisplayEntry = insertRecord(EventRecord.sleepType, createAt)

    fun addAwake(createAt: Long): DisplayEntry = insertRecord(EventRecord.awakeType, createAt)

    fun addDiaper(createAt: Long): DisplayEntry = insertRecord(EventRecord.diaperType, createAt)

    /**
     * The id comes from the table's autoincrement, and the given time may be earlier than the
     * row's created_at default.
     */
    private fun insertRecord(eventType: Byte, createAt: Long): DisplayEntry {
        val data = ContentValues()
        data.put(eventColumn, eventType)
        data.put(timestampColumn, createAt)
        val id = database.insert(tableName, null, data)
        val record = EventRecord(id, eventType, createAt)
        recordList.add(record)
        // Each add can push the list over the cap by only one, so removing the single oldest
        // record takes 101 back to 100.
        if (recordList.size > maxCacheSize) {
            recordList.remove(Collections.min(recordList, TimestampComparator))
        }
        recordOperation(RecordManager.Operation.add, record)
        return DisplayEntry(record.getLabel(), createAt)
    }

    /**
     * Overwrites any earlier pending operation, so only the latest one can be undone.
     */
    fun recordOperation(operate: RecordManager.Operation, record: EventRecord) {
        lastOperation = operate
        pendingRecord = record
    }

    enum class Operation {
        add, remove
    }

    /**
     * Text for the add confirmation; the time is formatted as hours and minutes once, when the
     * entry is built.
     */
    class DisplayEntry(private val eventName: String, createAt: Long) {

        private val timeText = timeFormat.format(createAt)

        fun showAddSnackbar(anchor: View) {
            val action = anchor.resources.getString(R.string.add)
            showUndoSnackbar(anchor, action, eventName, timeText, null)
        }

    }

    /**
     * The same labels are passed to the undo listener so its confirmation can repeat them.
     */
    fun showUndoSnackbar(anchor: View, action: String, eventName: String, timeText: String, listener: Runnable?) {
        Snackbar.make(anchor, anchor.resources.getString(R.string.add_success_tips, action, timeText, eventName), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, UndoClickListener(listener, anchor, timeText, eventName, action)).show()
    }

    /**
     * Schema version 2; a database still at version 1 goes through onUpgrade when it is opened.
     */
    class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "BabyGuard", null, 2) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $tableName (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$eventColumn TINYINT(7), " +
                    "$createdAtColumn DATETIME DEFAULT CURRENT_TIMESTAMP," +
                    "$timestampColumn INTEGER)")
        }

        override fun onOpen(database: SQLiteDatabase) {
            super.onOpen(database)

        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only the step from 1 to 2 is handled; any other pair leaves the schema unchanged.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("ALTER TABLE $tableName ADD COLUMN $timestampColumn INTEGER")
                val cursor = db.rawQuery("SELECT * FROM $tableName", null)
                // SparseArray keys are Int, so ids are read as Int here.
                val dataArray = SparseArray<Long>()
                cursor.use {
                    while (it.moveToNext()) {
                        val oldId = it.getInt(it.getColumnIndex("id"))
                        // Timestamp.valueOf parses the stored datetime text, and the result passes
                        // through DateFormats.parseTimestamp before being written.
                        val oldTimeStamp = Timestamp.valueOf(it.getString(it.getColumnIndex(createdAtColumn)))
                        val newTimeStamp = DateFormats.parseTimestamp(oldTimeStamp.time)
                        dataArray.put(oldId, newTimeStamp)
                    }
                }
                // Rows are updated only after the cursor is closed, one update per collected id.
                for (i in 0..(dataArray.size() - 1)) {
                    val key = dataArray.keyAt(i)
                    val value = dataArray.get(key)
                    val data = ContentValues()
                    data.put(timestampColumn, value)
                    db.update(tableName, data, "id=$key", null)
                }
            }
        }
    }

}
