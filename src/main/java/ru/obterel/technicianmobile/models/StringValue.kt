package ru.obterel.technicianmobile.models

import java.io.Serializable

/**
 * Java serialization also requires ValueType to be Serializable, or writing this object fails.
 */
data class StringValue(
    var id: Int,
    var type: ValueType,
    var value: String
) : Serializable
