/*
 * Names Credentials as the argument type for the object presenter's repository factory lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials

class ObjectPresenterCredentialsRef : TypeReference<Credentials>()
