/*
 * Kodein type token for the concrete MainPresenter class, not its contract interface.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.main.MainPresenter

class MainPresenterImplTypeReference : TypeReference<MainPresenter>()
