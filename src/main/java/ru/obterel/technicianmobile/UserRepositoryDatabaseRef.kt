/*
 * Carries the TechnicianDatabase type for the user repository's untagged Kodein lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.database.TechnicianDatabase

class UserRepositoryDatabaseRef : TypeReference<TechnicianDatabase>()
