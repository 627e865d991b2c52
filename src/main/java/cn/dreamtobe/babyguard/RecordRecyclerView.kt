/*
 * A RecyclerView that shows event records as a timeline, with records grouped into five-minute
 * clusters, title rows for each day and for relative times, and a statistics row closing each day.
 * The companion setRecords builds the rows. It groups the records, walks the groups while tracking
 * day boundaries and sleep state, and hands the rows to RecordAdapter, which also fills the chart
 * series. It then notifies the adapter and may post a scroll to the end. Removing a record from a
 * row updates RecordManager, shows an undo snackbar and calls setRecords again. Scroll state
 * changes pause refreshHandler and restart it once the list is idle.
 */
package cn.dreamtobe.babyguard

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import cn.dreamtobe.babyguard.analytics.EventLogger
import cn.dreamtobe.babyguard.model.EventRecord
import cn.dreamtobe.babyguard.model.RecordManager
import cn.dreamtobe.babyguard.model.SleepDurationData
import cn.dreamtobe.babyguard.model.StatisticData
import cn.dreamtobe.babyguard.ui.RefreshHandler
import cn.dreamtobe.babyguard.util.DateFormats
import cn.dreamtobe.babyguard.util.DateTimeUtils

class RecordRecyclerView : RecyclerView {

    /**
     * Both constructors do the same setup, so a change to one must be made in the other. The
     * adapter must be a RecordAdapter because setRecords casts to it. refreshHandler is assigned
     * here because it is a non-null val declared without an initializer.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context)

        itemAnimator = DefaultItemAnimator()

        adapter = RecordAdapter(this)

        refreshHandler = RefreshHandler(this)

    }

    /**
     * Same setup as the two-argument constructor; keep the two in step.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context)

        itemAnimator = DefaultItemAnimator()


        adapter = RecordAdapter(this)

        refreshHandler = RefreshHandler(this)

    }


    /**
     * type doubles as the RecyclerView view type returned by getItemViewType, and each subclass
     * passes one of contentType, titleType or statisticType.
     */
    private open class ListItem(val type: Int)

    private class TitleItem(val title: CharSequence) : ListItem(titleType)

    /**
     * time reads the first record, so a group must never be empty; setRecords only builds groups
     * after adding at least one record.
     */
    private class RecordGroup(val recordModelList: ArrayList<EventRecord>) : ListItem(contentType) {

        val time: Long
            get() = recordModelList.get(0).timestamp
    }

    /**
     * time holds the day title of the day being summed, and setItems copies it as the label of
     * every chart point.
     */
    private class StatisticItem(val time: CharSequence, val nurseCount: Int, val sleepCount: Int, val diaperCount: Int, val sleepDurationMillis: Long) : ListItem(statisticType)

    private class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal val titleView: TextView

        init {
            titleView = itemView.findViewById<TextView>(R.id.title_tv) as TextView
        }

    }

    /**
     * The adapter reference is kept so a click reads the chart lists as they are at click time;
     * setItems refills those same list instances.
     */
    private class StatisticViewHolder(val adapter: RecordAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal val nurseTextView: TextView

        internal val sleepTextView: TextView

        internal val diaperTextView: TextView

        internal val timeTextView: TextView

        init {

            nurseTextView = itemView.findViewById<TextView>(R.id.nurse_tv) as TextView

            sleepTextView = itemView.findViewById<TextView>(R.id.sleep_tv) as TextView

            diaperTextView = itemView.findViewById<TextView>(R.id.diaper_tv) as TextView

            timeTextView = itemView.findViewById<TextView>(R.id.time_tv) as TextView

            // A click sends the series for every statistics row in the list, not only this row's
            // day.
            itemView.findViewById<View>(R.id.item_root)!!.setOnClickListener { _ ->
                val context = itemView.context
                val intent = Intent(context, ChartActivity::class.java)
                intent.putParcelableArrayListExtra(ChartActivity.sleepDurationKey, adapter.sleepDurationList)
                intent.putParcelableArrayListExtra(ChartActivity.sleepTimeKey, adapter.sleepTimeList)
                intent.putParcelableArrayListExtra(ChartActivity.nurseTimeKey, adapter.nurseTimeList)
                intent.putParcelableArrayListExtra(ChartActivity.diaperTimeKey, adapter.diaperTimeList)
                context.startActivity(intent)
            }
        }

    }

    /**
     * recordModelList is lateinit and is set in onBindViewHolder, which runs before the row can be
     * shown and clicked.
     */
    private class RecordViewHolder(internal val recordRecyclerView: RecordRecyclerView, itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal lateinit var recordModelList: ArrayList<EventRecord>

        internal val eventViews: Array<TextView>

        internal val timeView: TextView

        internal val distanceView: TextView

        init {
            eventViews = arrayOf(itemView.findViewById<TextView>(R.id.event1_tv) as TextView, itemView.findViewById<TextView>(R.id.event2_tv) as TextView, itemView.findViewById<TextView>(R.id.event3_tv) as TextView, itemView.findViewById<TextView>(R.id.event4_tv) as TextView)

            timeView = itemView.findViewById<TextView>(R.id.time_tv) as TextView

            distanceView = itemView.findViewById<TextView>(R.id.distance_tv) as TextView

            // A tap always opens the removal dialog, even for a single record.
            itemView.findViewById<View>(R.id.item_root)!!.setOnClickListener { showRemoveDialog(recordModelList) }

            itemView.findViewById<View>(R.id.item_root)!!.setOnLongClickListener {

                // A long press opens the dialog only when the group has several records; a single
                // record is removed at once.
                if (recordModelList.size > 1) {
                    showRemoveDialog(recordModelList)
                } else {
                    removeRecord(recordModelList.get(0), false)
                }

                true
            }
        }

        /**
         * Lists every record of the group in a dialog. Choosing a row calls removeRecord with
         * isFromDialog true, and the dialog adapter then dismisses the dialog.
         */
        private fun showRemoveDialog(modelList: ArrayList<EventRecord>) {
            val context = recordRecyclerView.context
            val builder = AlertDialog.Builder(context).setTitle(R.string.remove_dialog_title)

            val onRemoveListener = object : OnRemoveListener {
                override fun onModelSelected(model: EventRecord) {
                    removeRecord(model, true)
                }
            }

            val adapter = RemoveDialogAdapter(context, onRemoveListener)

            for (model in modelList)
                adapter.add(model)

            builder.setNegativeButton(android.R.string.cancel, dismissClickListener)

            // No click listener is given here because each dialog row sets its own listener in
            // RemoveDialogAdapter.getView.
            builder.setAdapter(adapter, null)

            // dialog must be assigned before rows can be clicked, since the row listener dismisses
            // it through this lateinit field.
            adapter.dialog = builder.create()
            adapter.dialog.show()

            Answers.getInstance().logCustom(CustomEvent("Show Event Dialog")
                    .putCustomAttribute("size", modelList.size))

        }

        /**
         * Finds the record by id in RecordManager.recordList; first throws NoSuchElementException
         * when no record matches. It then drops the record from memory and the database, reports
         * the removal, offers undo, logs the removal and rebuilds the list.
         */
        private fun removeRecord(model: EventRecord, isFromDialog: Boolean) {

            val id = model.id
            val removedModel = RecordManager.recordList.first { it.id == id }
            RecordManager.recordList.remove(removedModel)
            // The numeric id is concatenated straight into the DELETE statement, removing the row
            // whose id column equals it.
            RecordManager.database.execSQL("DELETE FROM " + RecordManager.tableName + " WHERE " + RecordManager.idColumn + " = " + id)
            RecordManager.recordOperation(RecordManager.Operation.remove, removedModel)

            val showMessage = model.getLabel()
            val showTime = DateFormats.formatTimestamp(model.timestamp)
            // Passed to showUndoSnackbar as its onDismiss argument. When run, it rebuilds the list
            // with scrolling.
            val onDismiss = RemoveRunnable(this)

            RecordManager.showUndoSnackbar(recordRecyclerView, recordRecyclerView.getResources().getString(R.string.remove), showMessage, showTime, onDismiss)

            Answers.getInstance().logCustom(CustomEvent("Remove " + EventLogger.eventName(model.type))
                    .putCustomAttribute("time", EventLogger.createFormat().format(model.timestamp))
                    .putCustomAttribute("isFromDialog", if (isFromDialog) 1 else 0))

            // The rebuild passes scrollToEnd false, so the list is not jumped to the end after a
            // removal.
            setRecords(recordRecyclerView, RecordManager.records, false)

        }
    }

    private interface OnRemoveListener {
        fun onModelSelected(selectedModel: EventRecord)
    }

    /**
     * ArrayAdapter fills event_tv with each record's text; getView adds the icon, the time and the
     * click handling.
     */
    private class RemoveDialogAdapter(context: Context, val listener: OnRemoveListener) : ArrayAdapter<EventRecord>(context, R.layout.item_remove_dialog, R.id.event_tv) {

        internal lateinit var dialog: Dialog

        /**
         * Rows can be recycled through convertView, so the listener, icon and time are set again
         * on every call to match this position's record.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)

            val record = getItem(position)!!

            val icon = parent.resources.getDrawable(record.getIconRes())

            view.findViewById<View>(R.id.item_root)!!.setOnClickListener { _ ->
                listener.onModelSelected(record)
                dialog.dismiss()
            }

            val button = view.findViewById<TextView>(R.id.event_tv) as TextView
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)

            val timeTv = view.findViewById<TextView>(R.id.time_tv) as TextView

            // A new formatter is built per row, using the default locale and time zone and the
            // pattern from DateFormats.millisPattern.
            timeTv.text = SimpleDateFormat(DateFormats.millisPattern, Locale.getDefault()).apply{
                timeZone= TimeZone.getDefault()
            }.format(record.timestamp)

            return view
        }

    }

    /**
     * Scrolls to the last row. setRecords only posts it when there are at least two records, so
     * the item count is at least one.
     */
    private class ScrollToEndRunnable(internal val view: RecordRecyclerView, internal val animate: Boolean) : Runnable {

        override fun run() {
            if (animate) {
                view.smoothScrollToPosition(view.adapter!!.itemCount - 1)
            } else {
                view.scrollToPosition(view.adapter!!.itemCount - 1)
            }
        }
    }

    /**
     * Rebuilds from RecordManager.records with scroll-to-end and animation both on.
     */
    private class RemoveRunnable(internal val holder: RecordRecyclerView.RecordViewHolder) : Runnable {

        override fun run() {
            setRecords(holder.recordRecyclerView, RecordManager.records, true, true)
        }
    }

    /**
     * items is replaced whole by setItems. lastUpdateTime is taken at that moment and serves as
     * "now" for every row's relative time until the next setItems.
     */
    private class RecordAdapter(internal val recyclerView: RecordRecyclerView) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var items: Array<out RecordRecyclerView.ListItem>
        private var lastUpdateTime: Long = 0L

        /**
         * The four series get one entry per StatisticItem, in list order, all labelled with that
         * item's day title.
         */
        internal val sleepDurationList: ArrayList<SleepDurationData>
        internal val sleepTimeList: ArrayList<StatisticData>
        internal val nurseTimeList: ArrayList<StatisticData>
        internal val diaperTimeList: ArrayList<StatisticData>

        init {
            items = emptyArray()
            lastUpdateTime = System.currentTimeMillis()

            sleepDurationList = ArrayList()
            sleepTimeList = ArrayList()
            nurseTimeList = ArrayList()
            diaperTimeList = ArrayList()
        }

        /**
         * Does not notify observers, so the caller must call notifyDataSetChanged afterwards, as
         * setRecords does.
         */
        fun setItems(value: Array<out RecordRecyclerView.ListItem>) {
            items = value

            lastUpdateTime = System.currentTimeMillis()

            sleepDurationList.clear()
            sleepTimeList.clear()
            nurseTimeList.clear()
            diaperTimeList.clear()

            for (item in value) {
                if (item.type == RecordRecyclerView.statisticType) {
                    val s = item as RecordRecyclerView.StatisticItem
                    sleepDurationList.add(SleepDurationData(s.time, s.sleepDurationMillis))
                    sleepTimeList.add(StatisticData(s.time, s.sleepCount))
                    nurseTimeList.add(StatisticData(s.time, s.nurseCount))
                    diaperTimeList.add(StatisticData(s.time, s.diaperCount))
                }
            }
        }

        /**
         * Any view type other than the three constants throws IllegalArgumentException.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            if (viewType == RecordRecyclerView.titleType) {
                return RecordRecyclerView.TitleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_record_title, parent, false))
            } else if (viewType == RecordRecyclerView.contentType) {
                return RecordRecyclerView.RecordViewHolder(recyclerView, LayoutInflater.from(parent.context).inflate(R.layout.item_record, parent, false))
            } else if (viewType == RecordRecyclerView.statisticType) {
                return RecordRecyclerView.StatisticViewHolder(this, LayoutInflater.from(parent.context).inflate(R.layout.item_statistic, parent, false))
            }

            throw IllegalArgumentException()
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        /**
         * The casts below depend on each ListItem subclass passing its matching type constant.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val item = items[position]

            val itemType = getItemViewType(position)

            if (itemType == RecordRecyclerView.titleType) {

                holder as RecordRecyclerView.TitleViewHolder

                val title = (item as RecordRecyclerView.TitleItem).title

                holder.titleView.text = title

            } else if (itemType == RecordRecyclerView.statisticType) {

                holder as RecordRecyclerView.StatisticViewHolder

                item as RecordRecyclerView.StatisticItem

                holder.nurseTextView.text = holder.itemView.context.getString(R.string.nurse_time, item.nurseCount)

                // Hours are total hours and minutes are the remainder within the hour; for
                // example, 5,400,000 ms gives toHours 1, shown as "01", and toMinutes 90 % 60 =
                // 30, shown as "30".
                holder.sleepTextView.text = holder.itemView.context.getString(R.string.sleep_time,
                        item.sleepCount,
                        String.format("%02d", TimeUnit.MILLISECONDS.toHours(item.sleepDurationMillis)),
                        String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(item.sleepDurationMillis) % TimeUnit.HOURS.toMinutes(1)))

                holder.diaperTextView.text = holder.itemView.context.getString(R.string.diaper_time, item.diaperCount)
                holder.timeTextView.text = item.time

            } else if (itemType == RecordRecyclerView.contentType) {
                item as RecordRecyclerView.RecordGroup

                val timestamp = item.time
                val time = DateFormats.formatTimestamp(timestamp)
                // Measured against lastUpdateTime, not the current time, with minute resolution.
                val timeDistanceString = DateUtils.getRelativeTimeSpanString(timestamp, lastUpdateTime, DateUtils.MINUTE_IN_MILLIS)

                holder as RecordRecyclerView.RecordViewHolder
                val recordList = item.recordModelList
                holder.recordModelList = recordList

                // i counts distinct event types. Each new type takes the next of the four
                // eventViews, in order of first appearance.
                var i = 0

                val existedTypeList = ArrayList<Byte>()
                for (item in recordList) {
                    if (!existedTypeList.contains(item.type)) {
                        existedTypeList.add(item.type)

                        val eventTextView = holder.eventViews[i++]
                        eventTextView.visibility = View.VISIBLE

                        eventTextView.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.resources.getDrawable(item.getIconRes()), null, null, null)
                        eventTextView.text = item.getLabel()
                    }
                }

                // Views are recycled, so slots unused by this group are hidden; with two distinct
                // types, slots 2 and 3 become GONE.
                for (maxI in i..holder.eventViews.size - 1) {
                    holder.eventViews[maxI].visibility = View.GONE
                }

                holder.timeView.text = time

                holder.distanceView.text = timeDistanceString
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

    }

    val refreshHandler: RefreshHandler

    /**
     * Always scrolls to the end when there are two or more records, animated or not as requested.
     */
    fun setRecords(records: Array<EventRecord>, animate: Boolean) = setRecords(this, records, animate = animate)

    /**
     * The handler is stopped on every scroll state change while it runs, and restarted only when
     * scrolling settles to idle.
     */
    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)

        if (refreshHandler.running) {
            refreshHandler.stop()
        }

        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            refreshHandler.start()
        }
    }

    companion object {

        private val contentType = 0x0
        private val titleType = 0x1
        private val statisticType = 0x2

        /**
         * The grouping and day splitting only move forward, so groups and days come out contiguous
         * when recordModels is in ascending timestamp order.
         */
        fun setRecords(recordRecyclerView: RecordRecyclerView, recordModels: Array<EventRecord>, scrollToEnd: Boolean = true, animate: Boolean = true) {

            val adapter = recordRecyclerView.adapter as RecordRecyclerView.RecordAdapter

            val currentTimeMillis = System.currentTimeMillis()

            val minuteMillis = 1000 * 60
            // 5 × 60 × 1000 = 300,000 ms. A record joins the current group while it is within five
            // minutes of the group's first record, not of the previous record. For example,
            // records at 0, 4 and 8 minutes give the groups {0, 4} and {8}.
            val groupTimestampInterval = 5 * 60 * 1000L

            var lastTipsTimestampMillis = 0L

            val sampledEvents = run {

                val sampledEvents = ArrayList<RecordRecyclerView.RecordGroup>()

                var firstTimestamp: Long = 0
                var currentSampledEventList = ArrayList<EventRecord>()

                for (model in recordModels) {
                    // A firstTimestamp of 0 marks "no group open yet".
                    if (firstTimestamp == 0L) {
                        firstTimestamp = model.timestamp
                        currentSampledEventList.add(model)
                    } else if (model.timestamp - firstTimestamp <= groupTimestampInterval) {
                        currentSampledEventList.add(model)
                    } else {
                        sampledEvents.add(RecordRecyclerView.RecordGroup(currentSampledEventList))
                        currentSampledEventList = ArrayList()

                        firstTimestamp = model.timestamp
                        currentSampledEventList.add(model)
                    }
                }

                // Flushes the last open group; an empty input yields no groups.
                if (currentSampledEventList.size > 0) {
                    sampledEvents.add(RecordRecyclerView.RecordGroup(currentSampledEventList))
                }

                return@run sampledEvents
            }

            val distinctTimeList = ArrayList<CharSequence>()

            val result = run {

                val hourMillis = minuteMillis * 60L

                val dayMillis = hourMillis * 24L

                val stackItemList = ArrayList<RecordRecyclerView.ListItem>()

                // No groups yields an empty array, and setItems then clears the list.
                if (sampledEvents.size <= 0) {
                    return@run stackItemList.toTypedArray()
                }

                var nurseTime = 0
                var sleepTime = 0
                var diaperTime = 0

                var sleepDuration: Long = 0

                var sleepStartTime: Long = 0

                val todayStart = DateTimeUtils.startOfDay(currentTimeMillis)
                // recentStart lies two days before the start of today; formatDay gets both bounds
                // along with the timestamp to build the title.
                val recentStart = todayStart - (2 * dayMillis)

                val firstTimestamp = sampledEvents[0].time

                val date = DateTimeUtils.startOfDay(firstTimestamp)
                // Groups at or after this boundary close the current day; it is the first group's
                // start of day plus dayEndOffsetMillis.
                var currentDayTimestamp = date + DateTimeUtils.dayEndOffsetMillis

                var statisticTitle = DateTimeUtils.formatDay(todayStart, firstTimestamp, recentStart)

                stackItemList.add(RecordRecyclerView.TitleItem(statisticTitle))

                var isSleeping = false

                sampledEvents.forEach { recordGroup ->

                    var timestamp = recordGroup.time

                    // Day rollover. If a sleep is ongoing, its time up to the boundary is credited
                    // to the closing day, and sleepStartTime moves to the boundary so the rest
                    // counts for the next day. For example, a sleep starting one hour before the
                    // boundary adds one hour.
                    if (timestamp >= currentDayTimestamp) {

                        if (isSleeping) {
                            sleepDuration += (currentDayTimestamp - sleepStartTime)
                            sleepStartTime = currentDayTimestamp
                        }

                        val nextDay = DateTimeUtils.startOfDay(timestamp)
                        // The next boundary comes from this group's own day, so days with no
                        // records produce no title or statistics rows.
                        currentDayTimestamp = nextDay + DateTimeUtils.dayEndOffsetMillis

                        // The closing day's statistics row is placed after its groups, under that
                        // day's title, even when all its counts are zero.
                        stackItemList.add(RecordRecyclerView.StatisticItem(statisticTitle, nurseTime, sleepTime, diaperTime, sleepDuration))

                        sleepDuration = 0

                        nurseTime = 0
                        sleepTime = 0
                        diaperTime = 0

                        statisticTitle = DateTimeUtils.formatDay(todayStart, timestamp, recentStart)

                        stackItemList.add(RecordRecyclerView.TitleItem(statisticTitle))
                    }

                    // Relative-time tips are added only for groups after the start of today.
                    if (timestamp > todayStart) {

                        val distanceDifferenceMillis = timestamp - lastTipsTimestampMillis

                        // hourMillis is 60,000 × 60 = 3,600,000 ms, so tips are at least an hour
                        // apart. lastTipsTimestampMillis starts at 0, so the first
                        // group of today always passes this check.
                        if (distanceDifferenceMillis >= hourMillis) {

                            val timeString = DateUtils.getRelativeTimeSpanString(timestamp, currentTimeMillis, DateUtils.MINUTE_IN_MILLIS)

                            // A tip is skipped when its text is already used or when the previous
                            // row is a title, such as the day title just added.
                            // lastTipsTimestampMillis only advances when a tip is added.
                            if (!distinctTimeList.contains(timeString)
                                    && stackItemList[stackItemList.size - 1].type != titleType) {

                                stackItemList.add(RecordRecyclerView.TitleItem(timeString))
                                distinctTimeList.add(timeString)

                                lastTipsTimestampMillis = timestamp
                            }
                        }
                    }

                    // Each kind of event is counted at most once per group.
                    val nextNurseTime = nurseTime + 1
                    val nextSleepTime = sleepTime + 1
                    val nextDiaperTime = diaperTime + 1

                    recordGroup.recordModelList.forEach { model ->
                        if (model.type == EventRecord.nurseType) {
                            // Nurse and diaper counts are set to the precomputed next value, so
                            // several such records in one group still add only one.
                            nurseTime = nextNurseTime
                        } else if (model.type == EventRecord.sleepType) {
                            isSleeping = true
                            sleepTime = nextSleepTime
                            // A later sleep record in the same stretch resets the start, so only
                            // time from the latest sleep record counts.
                            sleepStartTime = model.timestamp
                        } else if (model.type == EventRecord.awakeType) {

                            isSleeping = false
                            // An awake record with no open sleep adds nothing. For example, a
                            // sleep at 1:00 followed by an awake at 2:30 adds 90 minutes.
                            if (sleepStartTime > 0) {
                                sleepDuration += (model.timestamp - sleepStartTime)
                                sleepStartTime = 0L
                            }

                        } else if (model.type == EventRecord.diaperType) {
                            diaperTime = nextDiaperTime
                        }
                    }

                    stackItemList.add(recordGroup)
                }

                // The last day's row is added only if something was counted or a sleep is still
                // open. An open sleep is counted up to the current time.
                if (nurseTime > 0 || sleepTime > 0 || sleepDuration > 0 || diaperTime > 0 || isSleeping) {

                    if (isSleeping) {
                        sleepDuration += (currentTimeMillis - sleepStartTime)
                    }

                    stackItemList.add(RecordRecyclerView.StatisticItem(statisticTitle, nurseTime, sleepTime, diaperTime, sleepDuration))
                }

                return@run stackItemList.toTypedArray()
            }


            adapter.setItems(result)
            // Every row is rebound after the new items are set.
            recordRecyclerView.adapter!!.notifyDataSetChanged()

            // With one record or none, no scroll is posted. The scroll runs 32 ms later, after
            // this call has returned.
            if (scrollToEnd && recordModels.size > 1) {
                recordRecyclerView.postDelayed(ScrollToEndRunnable(recordRecyclerView, animate), 32L)
            }

        }

        /**
         * Shared Cancel handler for the removal dialog; it only dismisses the dialog.
         */
        private val dismissClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        }
    }

}
