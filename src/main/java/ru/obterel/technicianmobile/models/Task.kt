/*
 * Holds one service task as a Room entity that can also be passed whole through Java
 * serialization. The companion's fromDTO builds a task from a TaskDTO, turning service type,
 * confirmation and coordinates from text into typed values.
 */
package ru.obterel.technicianmobile.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

import ru.obterel.technicianmobile.dto.TaskDTO

@Entity
data class Task(
    @PrimaryKey var id: String,
    var objectId: String,
    var objectName: String,
    var address: String,
    var statusCode: Int,
    var time: String,
    var appointedTime: String,
    var text: String,
    var serviceType: Int,
    var confirmed: Boolean,
    var result: String,
    var type: String,
    var timeMin: Int,
    var cost: Int,
    var contact: String,
    var longitude: Double?,
    var latitude: Double?,
    var distance: Int?
): Serializable {
    companion object {
        /**
         * An unparsable serviceType becomes 0. Confirmed is false only for null, blank or "0", so
         * "1" or "yes" gives true. A coordinate that is missing, unparsable or exactly 0.0 is
         * stored as null: "0" gives null, "55.7" gives 55.7.
         */
        fun fromDTO(data: TaskDTO): Task {
            return Task(data.id,
                data.objectId,
                data.objectName,
                data.address,
                data.statusCode.toInt(),
                data.time,
                data.appointedTime,
                data.text,
                data.serviceType.toIntOrNull() ?: 0,
                data.confirmed != "0" && !data.confirmed.isNullOrBlank(),
                data.result,
                data.type,
                data.timeMin,
                data.cost,
                data.contact,
                data.longitude?.toDoubleOrNull().let { if(it == 0.0) null else it },
                data.latitude?.toDoubleOrNull().let { if(it == 0.0) null else it },
                data.distance)
        }
    }
}
