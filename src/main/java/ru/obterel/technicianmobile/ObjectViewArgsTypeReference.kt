package ru.obterel.technicianmobile

import org.kodein.di.Multi3
import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.facility.ObjectContract
import ru.obterel.technicianmobile.models.Credentials
import ru.obterel.technicianmobile.models.Facility

/**
 * Keeps all three type arguments (view, Facility, Credentials) in order through erasure.
 */
class ObjectViewArgsTypeReference : TypeReference<Multi3<ObjectContract.View, Facility, Credentials>>()
