/*
 * Pure decision rules for connectivity changes: a stopped screen always suppresses both actions,
 * and otherwise an unpaired player or a missing cached playlist triggers them.
 */
package com.brivatix.ai.networks

object ConnectivityUi {

    fun showConnecting(isPaired: Boolean, hasCachedPlaylist: Boolean, isShowingStopped: Boolean = false): Boolean =
        !isShowingStopped && (!isPaired || !hasCachedPlaylist)

    fun restartPlayback(isShowingConnecting: Boolean, isPaired: Boolean, hasCachedPlaylist: Boolean, isShowingStopped: Boolean = false): Boolean =
        !isShowingStopped && (isShowingConnecting || !isPaired || !hasCachedPlaylist)
}
