package com.lorrozo.app.announce

/**
 * One item in the announcement queue. Library announcements and bell pick-ups
 * share this type; [kind] tells them apart.
 */
data class Announcement(
    val text: String,
    val kind: AnnouncementKind = AnnouncementKind.ANNOUNCE,
    val commandId: Long? = null,
    val repeat: Int = 0,
    /** Play a chime before the text; on by default for pick-ups. */
    val chime: Boolean = kind == AnnouncementKind.PICKUP,
    /** Identity of the entry in the queue. */
    val id: Long = 0,
    val interruptions: Int = 0,
)
