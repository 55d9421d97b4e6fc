/*
 * Holds one schedule entry as a Room entity and builds it from a ScheduleEntryDTO. fromDTO copies
 * most fields unchanged but converts three: the last service date string becomes a Date, and the
 * longitude and latitude strings become Doubles. A value that fails to parse, is zero, or is a
 * date at or before the epoch ends up null.
 */
package ru.obterel.technicianmobile.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import ru.obterel.technicianmobile.dto.ScheduleEntryDTO

@Entity
data class ScheduleEntry (
    @PrimaryKey var id: String,
    var objectId: String,
    var statusCode: String,
    var objectName: String,
    var district: String,
    var city: String,
    var address: String,
    var technician: String,
    var longitude: Double?,
    var latitude: Double?,
    var lastServiceTime: Date?,
    var lastServiceTechnician: String?,
    var distance: Int?,
    var allocatedTime: Int,
): Serializable {
    companion object {
        fun fromDTO(data: ScheduleEntryDTO): ScheduleEntry {
            // The pattern is day.month.year, so "05.03.2021" parses as 5 March 2021 in the
            // device's default time zone.
            val format = SimpleDateFormat("dd.MM.yyyy")
            var date: Date? = null
            if (data.lastServiceDate != null) {
                try {
                    date = format.parse(data.lastServiceDate)
                    // A parsed date at or before the epoch instant is discarded.
                    if (date.time <= 0) {
                        date = null
                    }
                } catch (e: ParseException) {
                    // On a bad format the error is only logged, and date stays null.
                    println("Wrong format of date")
                    e.printStackTrace()
                }
            }

            var longitude = data.longitude?.toDoubleOrNull()
            if (longitude == 0.0) {
                longitude = null
            }

            var latitude = data.latitude?.toDoubleOrNull()
            if (latitude == 0.0) {
                latitude = null
            }

            return ScheduleEntry(
                data.id,
                data.objectId,
                data.statusCode,
                data.objectName,
                data.district,
                data.city,
                data.address,
                data.technician,
                longitude,
                latitude,
                date,
                data.lastServiceTechnician,
                data.distance,
                data.allocatedTime,
            )
        }
    }
}
