package com.lorrozo.app.domain

/** صوت افتراضي مضمَّن داخل التطبيق (res/raw). */
data class BuiltInSound(val key: String, val nameAr: String, val resId: Int)

/** الاسم المعروض في الواجهة. */
val BuiltInSound.title: String get() = nameAr
