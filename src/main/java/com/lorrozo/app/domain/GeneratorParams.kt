package com.lorrozo.app.domain

/** معاملات مولّد الجدول. */
data class GeneratorParams(
    /** وقت بداية أول حصة: دقائق منذ منتصف الليل. */
    val startMinuteOfDay: Int,
    /** طول الحصة بالدقائق. */
    val periodMinutes: Int,
    /** عدد الحصص. */
    val periodCount: Int,
    /**
     * فترات الاستراحة: المفتاح = ترتيب الحصة التي تليها الاستراحة،
     * والقيمة = مدة الاستراحة بالدقائق.
     */
    val breaksAfterPeriod: Map<Int, Int> = emptyMap(),
    /** قناع أيام الأسبوع الدراسية. */
    val daysOfWeek: Int = DaysOfWeek.SCHOOL_WEEK_SA,
    /** رمز الصوت. */
    val soundKey: String = "bell1",
    /** مستوى الصوت. */
    val volume: Float = 1.0f
)
