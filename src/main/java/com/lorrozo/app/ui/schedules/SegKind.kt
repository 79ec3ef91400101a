/*
 * Names three segment kinds, PERIOD, BREAK and EDGE, with no behaviour attached.
 */
package com.lorrozo.app.ui.schedules

enum class SegKind { PERIOD, BREAK, EDGE }
