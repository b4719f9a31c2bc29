/*
 * Adds a queue helper that polls entries one at a time and hands each to the start callback,
 * discarding refused ones, so the queue afterwards holds only the entries after the started one.
 */
package com.brivatix.ai.ui.player

import java.util.Queue

/**
 * Polls entries off this queue in order and starts the first one that [start]
 * accepts, dropping any entry it refuses.
 *
 * @param start attempts to play one queued entry, given its video id and
 *   autoRemove value; returns `true` if it started, `false` to try the next entry.
 * @return `true` if some queued entry was started; `false` once the queue is empty.
 */
fun Queue<Pair<String, Int>>.startNextPlayable(
    start: (videoId: String, autoRemove: Int) -> Boolean
): Boolean {
    while (true) {
        val next = poll() ?: return false
        if (start(next.first, next.second)) return true
    }
}
