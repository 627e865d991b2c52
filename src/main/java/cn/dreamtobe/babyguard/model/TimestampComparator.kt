/*
 * Orders records by ascending timestamp, so the minimum is the oldest record.
 */
package cn.dreamtobe.babyguard.model

object TimestampComparator : Comparator<EventRecord> {

    override fun compare(data1: EventRecord, data2: EventRecord): Int {
        return data1.timestamp.compareTo(data2.timestamp)
    }

}
