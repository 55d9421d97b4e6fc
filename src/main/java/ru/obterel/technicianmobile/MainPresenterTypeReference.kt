/*
 * Kodein type token for the MainContract.Presenter interface, kept past type erasure.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.main.MainContract

class MainPresenterTypeReference : TypeReference<MainContract.Presenter>()
