/*
 * Shows four line charts of daily baby-care statistics: sleep duration, sleep counts, nursing
 * counts and diaper counts. The activity reads four parcelable lists from its launching intent
 * under the companion keys and passes them to a new ChartFragment, but only on first creation. The
 * fragment keeps the lists in fields and reverses them in place when it is first shown. It saves
 * them under the same keys, so a restored fragment reads them back already reversed. Each list
 * becomes one series with x values 0, 1, 2…, labelled by day, and is drawn through a shared helper
 * that sets a narrow, scrollable viewport.
 */
package cn.dreamtobe.babyguard

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.dreamtobe.babyguard.model.SleepDurationData
import cn.dreamtobe.babyguard.model.StatisticData
import java.util.Collections
import java.util.concurrent.TimeUnit
import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.AxisValue
import lecho.lib.hellocharts.model.Line
import lecho.lib.hellocharts.model.LineChartData
import lecho.lib.hellocharts.model.PointValue
import lecho.lib.hellocharts.model.Viewport
import lecho.lib.hellocharts.util.ChartUtils
import lecho.lib.hellocharts.view.LineChartView

class ChartActivity : BaseActivity() {

    override val pageName: String
        get() = "ChartActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chart)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar) as Toolbar)

        // A restored activity already has its fragment back from the fragment manager, so adding
        // another here would stack a duplicate. All four extras must be present, or the !! checks
        // throw.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, ChartFragment.newInstance(intent.getParcelableArrayListExtra<SleepDurationData>(sleepDurationKey)!!,
                            intent.getParcelableArrayListExtra<StatisticData>(sleepTimeKey)!!,
                            intent.getParcelableArrayListExtra<StatisticData>(nurseTimeKey)!!,
                            intent.getParcelableArrayListExtra<StatisticData>(diaperTimeKey)!!))
                    .commit()
        }

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
    }

    /**
     * Navigating up behaves like the back button, which leaves this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * These keys are shared by the launching intent and the fragment's saved state, so both must
     * use the same names.
     */
    companion object {
        val sleepDurationKey = "sleep.duration"
        val sleepTimeKey = "sleep.time"
        val nurseTimeKey = "nurse.time"
        val diaperTimeKey = "diaper.time"
    }

    class ChartFragment : Fragment() {

        companion object {
            /**
             * The lists are stored by reference, and onCreateView later reverses these same list
             * objects in place.
             */
            fun newInstance(sleepDurations: ArrayList<SleepDurationData>,
                            sleepTimes: ArrayList<StatisticData>,
                            nurseTimes: ArrayList<StatisticData>,
                            diaperTimes: ArrayList<StatisticData>)
                    = ChartFragment().apply {
                this.sleepDurations = sleepDurations
                this.sleepTimes = sleepTimes
                this.nurseTimes = nurseTimes
                this.diaperTimes = diaperTimes
            }

            /**
             * Every chart gets one labelled line, a plain left axis and a bottom axis that shows
             * the given day labels at the matching x indexes.
             */
            private fun plotChart(chartView: LineChartView,
                                  color: Int,
                                  values: ArrayList<PointValue>,
                                  labels: ArrayList<AxisValue>) {
                val line = Line(values).apply {
                    setColor(color).setHasLabels(true)
                }
                val lines = ArrayList<Line>()
                lines.add(line)

                val lineChartData = LineChartData(lines)
                lineChartData.setAxisXBottom(Axis(labels))
                lineChartData.setAxisYLeft(Axis())
                chartView.lineChartData = lineChartData

                chartView.run {
                    // Automatic viewport recalculation is switched off, so the hand-set window
                    // below is kept.
                    isViewportCalculationEnabled = false
                    isZoomEnabled = false
                    isScrollEnabled = true
                    val rightestViewport = maximumViewport

                    // The right edge is capped at 4, so the visible window stays narrow and the
                    // rest is reached by scrolling.
                    this.currentViewport = Viewport(rightestViewport.left, rightestViewport.top,
                            if (rightestViewport.right > 4) 4f else rightestViewport.right, rightestViewport.bottom)
                }
            }
        }

        /**
         * The lists saved here have already been reversed by onCreateView, which is why a restore
         * skips the reversal.
         */
        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)

            outState.run {
                this.putParcelableArrayList(sleepDurationKey, sleepDurations)
                this.putParcelableArrayList(sleepTimeKey, sleepTimes)
                this.putParcelableArrayList(nurseTimeKey, nurseTimes)
                this.putParcelableArrayList(diaperTimeKey, diaperTimes)
            }
        }

        /**
         * These are set either by newInstance or from saved state in onCreateView, and reading one
         * before that throws.
         */
        private lateinit var sleepDurations: ArrayList<SleepDurationData>
        private lateinit var sleepTimes: ArrayList<StatisticData>
        private lateinit var nurseTimes: ArrayList<StatisticData>
        private lateinit var diaperTimes: ArrayList<StatisticData>

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val chartLayout = inflater.inflate(R.layout.fragment_chart, container, false)

            // With saved state, every key must be present or the !! checks throw.
            savedInstanceState?.run {
                this@ChartFragment.sleepDurations = this.getParcelableArrayList<SleepDurationData>(ChartActivity.sleepDurationKey)!!
                this@ChartFragment.sleepTimes = this.getParcelableArrayList<StatisticData>(ChartActivity.sleepTimeKey)!!
                this@ChartFragment.nurseTimes = this.getParcelableArrayList<StatisticData>(ChartActivity.nurseTimeKey)!!
                this@ChartFragment.diaperTimes = this.getParcelableArrayList<StatisticData>(ChartActivity.diaperTimeKey)!!
            } ?: let {
                Collections.reverse(sleepDurations)
                Collections.reverse(sleepTimes)
                Collections.reverse(nurseTimes)
                Collections.reverse(diaperTimes)
            }

            (chartLayout.findViewById<LineChartView>(R.id.sleep_duration_chart) as LineChartView).let { sleepDurationChart ->
                val values = ArrayList<PointValue>()
                val labels = ArrayList<AxisValue>()

                sleepDurations.forEachIndexed { index, sleepDurationData ->
                    val duration = sleepDurationData.duration
                    // Whole hours plus the remaining minutes as hundredths.
                    val valueFloat: Float = TimeUnit.MILLISECONDS.toHours(duration).toFloat().plus(
                            TimeUnit.MILLISECONDS.toMinutes(duration).rem(TimeUnit.HOURS.toMinutes(1)).times(0.01f))
                    // Example: 5,400,000 ms gives toHours 1 and toMinutes 90, and 90 rem 60 is 30,
                    // so the value is 1 + 0.30 = 1.30. The plotted number therefore reads as
                    // hours.minutes, not as a decimal fraction of an hour.
                    values.add(PointValue(index.toFloat(), valueFloat)
                            .setLabel(getString(R.string.sleep_duration_point_hour, valueFloat)))

                    // The x index used here matches the point's x value, so each day label sits
                    // under its point.
                    labels.add(AxisValue(index.toFloat())
                            .setLabel(sleepDurationData.day.toString()))
                }

                // Each of the four charts takes a different entry from ChartUtils.COLORS, indexes
                // 0 to 3.
                plotChart(sleepDurationChart, ChartUtils.COLORS[0], values, labels)
            }
            (chartLayout.findViewById<LineChartView>(R.id.sleep_times_chart) as LineChartView).let { sleepTimesChart ->
                plotTimes(sleepTimesChart, sleepTimes, ChartUtils.COLORS[1])
            }
            (chartLayout.findViewById<LineChartView>(R.id.nurse_chart) as LineChartView).let { nurseChart ->
                plotTimes(nurseChart, nurseTimes, ChartUtils.COLORS[2])
            }
            (chartLayout.findViewById<LineChartView>(R.id.diaper_chart) as LineChartView).let { diaperChart ->
                plotTimes(diaperChart, diaperTimes, ChartUtils.COLORS[3])
            }

            return chartLayout
        }

        /**
         * Each record's count becomes a point's y value at its list index, and its day becomes the
         * axis label. An empty list yields a chart with no points.
         */
        private fun plotTimes(chartView: LineChartView, data: List<StatisticData>, color: Int) {
            val values = ArrayList<PointValue>()
            val labels = ArrayList<AxisValue>()
            data.forEachIndexed { index, statisticData ->
                val times = statisticData.times
                values.add(PointValue(index.toFloat(), times.toFloat())
                        .setLabel(getString(R.string.statistic_point_times, times)))

                labels.add(AxisValue(index.toFloat())
                        .setLabel(statisticData.day.toString()))
            }

            plotChart(chartView, color, values, labels)
        }
    }
}
