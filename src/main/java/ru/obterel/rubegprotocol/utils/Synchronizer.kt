/*
 * Runs an action once each key in a fixed set has been reported, then forgets the reported keys so
 * the next full round triggers it again.
 */
package ru.obterel.rubegprotocol.utils

fun <T> Set<T>.isSubsetOf(set: Set<T>): Boolean {
    this.forEach {
        if (!set.contains(it))
            return false
    }
    return true
}

class Synchronizer<Key>(private val keys: Set<Key>, private val action: () -> Unit) {
    private val receivedKeys = mutableSetOf<Key>()
    private val lock = Object()

    fun synchronize(key: Key) {
        synchronized(lock) {
            receivedKeys.add(key)
            // With an empty key set this check is true on every call.
            if (keys.isSubsetOf(receivedKeys)) {
                action.invoke()
                receivedKeys.clear()
            }
        }
    }
}
