package com.lorrozo.app.domain

import java.time.DayOfWeek

/** دوال مساعدة لقناع أيام الأسبوع (عدد صحيح). */
object DaysOfWeek {

    /** الأحد–الخميس — الأسبوع الدراسي في السعودية. */
    val SCHOOL_WEEK_SA: Int = mask(
        DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY
    )

    /**
     * No days gives 0. Sunday to Thursday gives 64+1+2+4+8 = 79.
     */
    fun mask(vararg days: DayOfWeek): Int =
        days.fold(0) { acc, d -> acc or bit(d) }

    /**
     * Bit order follows ISO numbering, Monday first, not the school week.
     */
    fun bit(day: DayOfWeek): Int = 1 shl (day.value - 1) // MON=1 ... SUN=64

    fun contains(mask: Int, day: DayOfWeek): Boolean = mask and bit(day) != 0

    /**
     * Toggling the same day twice restores the mask.
     */
    fun toggle(mask: Int, day: DayOfWeek): Int = mask xor bit(day)

    fun toSet(mask: Int): Set<DayOfWeek> =
        DayOfWeek.values().filter { contains(mask, it) }.toSet()
}
