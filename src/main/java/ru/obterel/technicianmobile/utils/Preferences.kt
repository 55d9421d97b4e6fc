/*
 * Declares the app's persisted settings as read/write properties. The contains flags report
 * whether a key was ever stored, so callers can tell a saved value from a default. The three
 * sorting properties have no such flag.
 */
package ru.obterel.technicianmobile.utils

import ru.obterel.technicianmobile.tasks.Sorting
import ru.obterel.technicianmobile.requests.Sorting as RequestsSorting
import ru.obterel.technicianmobile.schedule.Sorting as ScheduleSorting

interface Preferences {

    var addressList: List<String>
    var serverPort: Int
    var username: String?
    var password: String?
    var lastLunchTime: Long
    var lastUsedVersion: String?
    var fcmToken: String?
    var tasksSorting: Sorting?
    var requestsSorting: RequestsSorting?
    var scheduleSorting: ScheduleSorting?

    val containsAddressList: Boolean
    val containsPort: Boolean
    val containsUsername: Boolean
    val containsPassword: Boolean
    val containsLastLunchTime: Boolean
    val containsLastUsedVersion: Boolean
    val containsFCMToken: Boolean

}
