/*
 * Names UserRepository as the result type of the main screen's factory lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.user.UserRepository

class MainUserRepositoryRef : TypeReference<UserRepository>()
