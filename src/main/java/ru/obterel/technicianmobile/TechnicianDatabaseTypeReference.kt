/*
 * Kodein type token for TechnicianDatabase, captured by subclassing TypeReference.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.database.TechnicianDatabase

class TechnicianDatabaseTypeReference : TypeReference<TechnicianDatabase>()
