package com.lorrozo.app.announce

/**
 * The two sources of spoken items that feed the queue: [ANNOUNCE] for library
 * announcements, [PICKUP] for bell pick-ups.
 */
enum class AnnouncementKind { ANNOUNCE, PICKUP }
