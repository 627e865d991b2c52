/*
 * Carries one day's label and its sleep duration as a Parcelable so it can travel in Intents and
 * Bundles. writeToParcel writes day then duration, and the Parcel constructor, which CREATOR
 * calls, reads them back in that order.
 */
package cn.dreamtobe.babyguard.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

data class SleepDurationData(val day: CharSequence, // 当天日期
                             val duration: Long // 睡眠时长
) : Parcelable {
    companion object {

        @SuppressWarnings("unused")
        @JvmField
        val CREATOR = object : Parcelable.Creator<SleepDurationData> {
            override fun createFromParcel(source: Parcel): SleepDurationData {
                return SleepDurationData(source)
            }

            override fun newArray(size: Int): Array<SleepDurationData?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads must follow the write order in writeToParcel, or each field would read another field's
     * bytes.
     */
    @SuppressWarnings("WeakerAccess")
    constructor(source: Parcel) : this(
            TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source),
            source.readLong())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        TextUtils.writeToParcel(day, this, flags)
        writeLong(duration)
    }
}
