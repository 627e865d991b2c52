/*
 * Holds one logged event: its database id, one of the four type codes and the time it happened in
 * milliseconds. getLabel and getIconRes map the code to a localized string and a drawable and
 * throw for any other byte, and toString does the same through getLabel. equals and hashCode use
 * all three fields together.
 */
package cn.dreamtobe.babyguard.model

import cn.dreamtobe.babyguard.MyApplication
import cn.dreamtobe.babyguard.R

class EventRecord(val id: Long, val type: Byte, val timestamp: Long) {

    companion object EventType {
        val nurseType: Byte = 0
        val sleepType: Byte = 1
        val awakeType: Byte = 2
        val diaperType: Byte = 3
    }

    fun getLabel(): String = when (type) {
        nurseType -> MyApplication.APP.getString(R.string.nurse)
        sleepType -> MyApplication.APP.getString(R.string.sleep)
        awakeType -> MyApplication.APP.getString(R.string.awake)
        diaperType -> MyApplication.APP.getString(R.string.diaper)
        else -> throw IllegalArgumentException()
    }

    fun getIconRes(): Int = when (type) {
        nurseType -> R.drawable.nurse
        sleepType -> R.drawable.sleep
        awakeType -> R.drawable.awake
        diaperType -> R.drawable.diaper
        else -> throw IllegalArgumentException()
    }

    override fun toString(): String = getLabel()


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventRecord) return false

        if (id != other.id) return false
        if (type != other.type) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    override fun hashCode(): Int {
        // Each Long is folded into an Int by xoring its high 32 bits into its low 32 bits, as
        // Long.hashCode does.
        var result = (id xor (id.ushr(32))).toInt()
        result = 31 * result + type
        result = 31 * result + (timestamp xor (timestamp.ushr(32))).toInt()
        return result
    }

}
