/*
 * Keeps the app's settings in one private SharedPreferences file and implements Preferences. Each
 * property maps to a fixed key, and getters read it on every access. Setters write through
 * apply(), which updates the in-memory values at once and saves to disk in the background. The
 * address list is kept as JSON text via Gson and sort orders as enum ordinals. For these stored
 * values, -1 or null stands for "not set".
 */
package ru.obterel.technicianmobile.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ru.obterel.technicianmobile.tasks.Sorting
import ru.obterel.technicianmobile.requests.Sorting as RequestsSorting
import ru.obterel.technicianmobile.schedule.Sorting as ScheduleSorting

class PrefsUtils(context: Context): Preferences {

    private val prefsId: String = "ru.obterel.technicianmobile"
    private val prefs: SharedPreferences = context.getSharedPreferences(prefsId, Context.MODE_PRIVATE)

    override var addressList: List<String>
        get() = (prefs.getString("addressList", "[]") ?: "[]").let {
            // The TypeToken carries the ArrayList<String> element type that erasure would drop, so
            // Gson builds a list of strings.
            val type = object : TypeToken<ArrayList<String>>() {}.type
            return@let Gson().fromJson<ArrayList<String>>(it, type)
        }
        set(value) { value.let {
            val json = Gson().toJson(it)
            prefs.edit().putString("addressList", json).apply()
        } }

    /**
     * Stored under the key "port"; reads -1 both when nothing is stored and when -1 was saved, and
     * containsPort tells these apart.
     */
    override var serverPort: Int
        get() = prefs.getInt("port", -1)
        set(value) { value.let { prefs.edit().putInt("port", it).apply() } }

    /**
     * Passing null to putString removes the key, so assigning null makes containsUsername false
     * again.
     */
    override var username: String?
        get() = prefs.getString("username", null)
        set(value) { value.let { prefs.edit().putString("username", it).apply() } }

    override var password: String?
        get() = prefs.getString("password", null)
        set(value) { value.let { prefs.edit().putString("password", it).apply() } }

    override var lastLunchTime: Long
        get() = prefs.getLong("lastLunchTime", -1)
        set(value) { value.let { prefs.edit().putLong("lastLunchTime", it).apply() } }

    override var lastUsedVersion: String?
        get() = prefs.getString("lastUsedVersion", null)
        set(value) { value.let { prefs.edit().putString("lastUsedVersion", it).apply() } }

    override var fcmToken: String?
        get() = prefs.getString("fcmToken", null)
        set(value) { value.let { prefs.edit().putString("fcmToken", it).apply() } }

    override var tasksSorting: Sorting?
        get() = prefs.getInt("tasksSorting", -1).let {
            if (it in 0..Sorting.values().size - 1) Sorting.values()[it] else null
        }
        set(value) { value.let { prefs.edit().putInt("tasksSorting", it?.ordinal ?: -1).apply() } }

    override var requestsSorting: RequestsSorting?
        get() = prefs.getInt("requestsSorting", -1).let {
            if (it in 0..RequestsSorting.values().size - 1) RequestsSorting.values()[it] else null
        }
        set(value) { value.let { prefs.edit().putInt("requestsSorting", it?.ordinal ?: -1).apply() } }

    override var scheduleSorting: ScheduleSorting?
        get() = prefs.getInt("scheduleSorting", -1).let {
            if (it in 0..ScheduleSorting.values().size - 1) ScheduleSorting.values()[it] else null
        }
        set(value) { value.let { prefs.edit().putInt("scheduleSorting", it?.ordinal ?: -1).apply() } }

    /**
     * Each flag checks only whether the key exists, not what value it holds.
     */
    override val containsAddressList: Boolean
        get() = prefs.contains("addressList")
    override val containsPort: Boolean
        get() = prefs.contains("port")
    override val containsUsername: Boolean
        get() = prefs.contains("username")
    override val containsPassword: Boolean
        get() = prefs.contains("password")
    override val containsLastLunchTime: Boolean
        get() = prefs.contains("lastLunchTime")
    override val containsLastUsedVersion: Boolean
        get() = prefs.contains("lastUsedVersion")
    override val containsFCMToken: Boolean
        get() = prefs.contains("fcmToken")

}
