/*
 * Names Credentials as the argument type for the main screen's user repository factory lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.models.Credentials

class MainCredentialsRef : TypeReference<Credentials>()
