/*
 * Captures TechnicianDatabase as a Kodein type reference for binding lookups.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.database.TechnicianDatabase

class RequestsRepositoryDatabaseType : TypeReference<TechnicianDatabase>()
