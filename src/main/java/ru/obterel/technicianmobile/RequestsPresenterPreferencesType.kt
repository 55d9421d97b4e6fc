/*
 * Captures Preferences as a Kodein type reference for instance lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.utils.Preferences

class RequestsPresenterPreferencesType : TypeReference<Preferences>()
