/*
 * Stores one row of equipment for an object as a Room entity and builds it from a transfer object.
 */
package ru.obterel.technicianmobile.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import ru.obterel.technicianmobile.dto.EquipmentDTO

// Представляет информацию об оборудовании.
@Entity
data class Equipment(@PrimaryKey(autoGenerate = true) var id: Int, var objectId: String, var zone: String, var equipment: String, var description: String, var triggered: Boolean, var reinstalled: Boolean) {
    companion object {
        fun fromDTO(data: EquipmentDTO, objectId: String): Equipment {
            // Id 0 lets Room generate the key on insert; a flag is true only for the exact string
            // "Ok", so "ok" gives false.
            return Equipment(0, objectId, data.zone, data.equipment, data.description,  data.triggered == "Ok", data.reinstalled == "Ok")
        }
    }
}
