/*
 * Callbacks for when a connection comes up and when it drops.
 */
package ru.obterel.rubegprotocol.watchers

interface ConnectionWatcher {
    fun onConnectionEstablished()

    fun onConnectionLost()
}
