/*
 * Distinguishes two kinds of value: a result or a remark.
 */
package ru.obterel.technicianmobile.models

enum class ValueType {
    RESULT,
    REMARK
}
