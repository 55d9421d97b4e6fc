/*
 * Stores one request as a Room table row and builds it from a RequestDTO, turning the DTO's raw
 * status, flags and coordinate values into typed fields.
 */
package ru.obterel.technicianmobile.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

import ru.obterel.technicianmobile.dto.RequestDTO

@Entity
data class Request(
        @PrimaryKey var id: String,
        var objectId: String,
        var objectName: String,
        var address: String,
        var statusCode: Int,
        var time: String,
        var text: String,
        var confirmed: Boolean,
        var result: String,
        var latitude: Double?,
        var longitude: Double?,
        var distance: Int?
) : Serializable {
        companion object {
                /**
                 * Only bit 0 of flags sets confirmed, so flags 3 gives true and flags 2 gives
                 * false; statusCode and flags both go through toInt.
                 */
                fun fromDTO(data: RequestDTO): Request {
                        // A coordinate that fails to parse, or parses to exactly 0.0, becomes
                        // null, so "0" and "abc" both leave no position; distance is copied
                        // unchanged.
                        return Request(
                                data.id,
                                data.objectId,
                                data.objectName,
                                data.address,
                                data.statusCode.toInt(),
                                data.time,
                                data.text,
                                data.flags.toInt().and(0x01) == 0x01,
                                data.result,
                                data.latitude?.toDoubleOrNull()?.let { if (it == 0.0) null else it },
                                data.longitude?.toDoubleOrNull()?.let { if (it == 0.0) null else it },
                                data.distance
                        )
                }
        }
}
