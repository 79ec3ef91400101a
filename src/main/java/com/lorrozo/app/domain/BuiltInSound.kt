package com.lorrozo.app.domain

/** صوت افتراضي مضمَّن داخل التطبيق (res/raw). */
data class BuiltInSound(val key: String, val nameAr: String, val resId: Int)
