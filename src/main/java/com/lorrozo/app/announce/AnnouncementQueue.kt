/*
 * Holds pending announcements in a lock-guarded FIFO deque, giving each enqueued item the next
 * rising id and publishing the count through size. After any insertion a conflated channel is
 * signalled, so a consumer suspended in take wakes, polls again and either gets an item or waits
 * once more.
 */
package com.lorrozo.app.announce

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class AnnouncementQueue @Inject constructor() {

    private val lock = Any()
    private val items = ArrayDeque<Announcement>()
    private var nextId = 1L

    /**
     * CONFLATED keeps at most one pending signal, so several inserts before a take collapse into
     * one wake-up; take's loop polls again, so no item is lost.
     */
    private val signal = Channel<Unit>(capacity = Channel.CONFLATED)

    private val _size = MutableStateFlow(0)
    val size: StateFlow<Int> = _size

    fun enqueue(item: Announcement): Announcement {
        val stamped = synchronized(lock) {
            item.copy(id = nextId++).also {
                items.addLast(it)
                _size.value = items.size
            }
        }
        signal.trySend(Unit)
        return stamped
    }

    /**
     * Reinserts at the head without a new id, keeping whatever id the item already has.
     */
    fun pushFront(item: Announcement) {
        synchronized(lock) {
            items.addFirst(item)
            _size.value = items.size
        }
        signal.trySend(Unit)
    }

    fun poll(): Announcement? = synchronized(lock) {
        items.removeFirstOrNull().also { _size.value = items.size }
    }

    fun clear(): List<Announcement> = synchronized(lock) {
        val removed = items.toList()
        items.clear()
        _size.value = 0
        removed
    }

    fun snapshot(): List<Announcement> = synchronized(lock) { items.toList() }

    suspend fun take(): Announcement {
        while (true) {
            poll()?.let { return it }
            signal.receive()
        }
    }
}
