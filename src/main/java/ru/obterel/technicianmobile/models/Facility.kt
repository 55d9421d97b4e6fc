/*
 * Room entity for a serviced object, built from its transfer object by fromDTO, which turns string
 * flags and service-type codes into typed fields.
 */
package ru.obterel.technicianmobile.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

import ru.obterel.technicianmobile.dto.FacilityDTO

@Entity
data class Facility (
    @PrimaryKey var id: String,
    var name: String,
    var address: String,
    var inn: String,
    var innOfExecutor: String,
    var onBriefing: Boolean,
    var onService: Boolean,
    var userActionType: UserActionType?,
    var userObject: Boolean,
    var allocatedTime: Int?
): Serializable {
    companion object {
        fun fromDTO(data: FacilityDTO): Facility {
            // Only the codes "0", "1" and "2" map to an action type; any other value gives null.
            val actionType : UserActionType? = when (data.serviceType) {
                "0" -> UserActionType.LUNCH
                "1" -> UserActionType.OFFICE
                "2" -> UserActionType.EXCHANGE
                else -> null
            }
            // Each flag is true only for exactly "1", so any other value gives false; a missing
            // executor INN becomes an empty string.
            return Facility(data.id, data.name, data.address, data.inn, data.innOfExecutor  ?: "", data.onBriefing == "1", data.onService == "1", actionType, data.userObject == "1", data.allocatedTime)
        }
    }
}
