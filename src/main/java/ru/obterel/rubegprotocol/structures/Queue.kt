/*
 * Keeps a singly linked first-in-first-out queue and guards head and tail with a fair
 * single-permit semaphore, so enqueue, dequeue and clear calls from different threads each change
 * the list under the lock.
 */
package ru.obterel.rubegprotocol.structures

import java.util.concurrent.Semaphore

class Queue<T>() {
    private var head: Node<T>? = null
    private var tail: Node<T>? = null
    private val semaphore = Semaphore(1, true)

    fun enqueue(item: T) {
        val node = Node(item, null)
        semaphore.acquire()
        if (head == null) {
            head = node
            tail = node
        } else {
            tail?.next = node
            tail = node
        }
        semaphore.release()
    }

    /**
     * Returns null when the queue is empty; once head runs out, tail is reset so the next enqueue
     * takes the empty branch.
     */
    fun dequeue(): T? {
        semaphore.acquire()
        val result = head?.value
        head = head?.next
        if (head == null)
            tail = null
        semaphore.release()
        return result
    }

    fun clear() {
        semaphore.acquire()
        head = null
        tail = null
        semaphore.release()
    }

    private class Node<T>(var value: T, var next: Node<T>?)
}
