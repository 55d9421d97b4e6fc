@file:JvmName("SynchronizerKt")

package ru.obterel.rubegprotocol.utils

/**
 * True when every element of this set is in the given set. An empty receiver is always a subset.
 */
fun <T> Set<T>.isSubsetOf(set: Set<T>): Boolean {
    this.forEach {
        if (!set.contains(it))
            return false
    }
    return true
}
