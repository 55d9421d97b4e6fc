/*
 * Room type converters store enums and dates as numbers. UserActionType uses fixed codes 0 to 2,
 * and anything unknown maps to null in both directions. ServiceType, ValueType and FileType are
 * stored by ordinal, so reordering or inserting constants changes the meaning of rows already
 * saved. Dates are stored as epoch milliseconds, and null stays null.
 */
package ru.obterel.technicianmobile.database

import androidx.room.TypeConverter
import ru.obterel.technicianmobile.models.FileType
import ru.obterel.technicianmobile.models.ServiceType
import ru.obterel.technicianmobile.models.UserActionType
import ru.obterel.technicianmobile.models.ValueType
import java.util.Date

class Converters {
    @TypeConverter
    fun fromUserActionType(userActionType: UserActionType?): Int? {
        return when (userActionType) {
            UserActionType.LUNCH -> 0
            UserActionType.OFFICE -> 1
            UserActionType.EXCHANGE -> 2
            else -> null
        }
    }

    @TypeConverter
    fun toUserActionType(code: Int?): UserActionType? {
        return when (code) {
            0 -> UserActionType.LUNCH
            1 -> UserActionType.OFFICE
            2 -> UserActionType.EXCHANGE
            else -> null
        }
    }

    @TypeConverter
    fun fromServiceType(serviceType: ServiceType): Int {
        return serviceType.ordinal
    }

    @TypeConverter
    fun toServiceType(code: Int): ServiceType {
        // A code outside 0 until the number of constants throws ArrayIndexOutOfBoundsException.
        // The same applies to toValueType and toFileType.
        return ServiceType.values()[code]
    }

    @TypeConverter
    fun fromDate(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun toDate(time: Long?): Date? {
        // The inner return exits toDate itself, so the result is still Date(time) or null.
        return time?.let { return Date(time) }
    }

    @TypeConverter
    fun fromValueType(type: ValueType) : Int {
        return type.ordinal
    }

    @TypeConverter
    fun toValueType(code: Int): ValueType {
        return ValueType.values()[code]
    }

    @TypeConverter
    fun fromFileType(type: FileType) : Int {
        return type.ordinal
    }

    @TypeConverter
    fun toFileType(code: Int): FileType {
        return FileType.values()[code]
    }
}
