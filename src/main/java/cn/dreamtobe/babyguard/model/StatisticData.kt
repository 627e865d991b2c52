/*
 * Carries one day's label and a count as a Parcelable so it can pass in Intents and Bundles.
 * writeToParcel writes day then times as an int, and the Parcel constructor used by CREATOR reads
 * them back in that same order.
 */
package cn.dreamtobe.babyguard.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

data class StatisticData(val day: CharSequence, // 当天日期
                         val times: Int // 次数
) : Parcelable {
    companion object {

        @SuppressWarnings("unused")
        @JvmField
        val CREATOR = object : Parcelable.Creator<StatisticData> {
            override fun createFromParcel(source: Parcel): StatisticData {
                return StatisticData(source)
            }

            override fun newArray(size: Int): Array<StatisticData?> {
                return arrayOfNulls(size)
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    constructor(source: Parcel) : this(
            TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source),
            source.readInt())

    override fun describeContents() = 0

    /**
     * Keep this order in step with the Parcel constructor, since changing one side alone misreads
     * every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        TextUtils.writeToParcel(day, this, flags)
        writeInt(times)
    }
}
