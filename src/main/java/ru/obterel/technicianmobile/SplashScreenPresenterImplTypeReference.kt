/*
 * Kodein type token for the concrete SplashScreenPresenter class, not its contract.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.splashscreen.SplashScreenPresenter

class SplashScreenPresenterImplTypeReference : TypeReference<SplashScreenPresenter>()
