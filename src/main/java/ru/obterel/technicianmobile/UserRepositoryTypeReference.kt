/*
 * Kodein type token for UserRepository, captured by subclassing TypeReference.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.network.user.UserRepository

class UserRepositoryTypeReference : TypeReference<UserRepository>()
