/*
 * Lets a Kotlin lambda run repeatedly on a Timer's thread, first after delay, then every period
 * milliseconds.
 */
package ru.obterel.technicianmobile.utils

import java.util.Timer
import java.util.TimerTask

fun Timer.schedule(delay: Long, period: Long, task: () -> Unit) {
    this.schedule(object : TimerTask() {
        override fun run() {
            task()
        }
    }, delay, period)
}
