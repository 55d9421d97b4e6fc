/*
 * Single callback with no arguments for reconnect events.
 */
package ru.obterel.rubegprotocol.watchers

interface ReconnectWatcher {
    fun onReconnect()
}
