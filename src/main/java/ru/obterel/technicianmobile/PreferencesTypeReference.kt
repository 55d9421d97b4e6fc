/*
 * Kodein type token for Preferences, captured by subclassing TypeReference.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.utils.Preferences

class PreferencesTypeReference : TypeReference<Preferences>()
