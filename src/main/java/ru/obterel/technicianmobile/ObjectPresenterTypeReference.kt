/*
 * Kodein type token for ObjectContract.Presenter, captured by subclassing TypeReference.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.facility.ObjectContract

class ObjectPresenterTypeReference : TypeReference<ObjectContract.Presenter>()
