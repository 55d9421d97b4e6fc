/*
 * Carries the Preferences type for the main presenter's untagged Kodein instance lookup.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.utils.Preferences

class MainPreferencesRef : TypeReference<Preferences>()
