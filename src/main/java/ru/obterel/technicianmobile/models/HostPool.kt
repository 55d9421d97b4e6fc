/*
 * Serializable set of host addresses that all share one port.
 */
package ru.obterel.technicianmobile.models

import java.io.Serializable
import java.util.ArrayList

data class HostPool(
    var addresses: ArrayList<String>,
    var port: Int
) : Serializable
