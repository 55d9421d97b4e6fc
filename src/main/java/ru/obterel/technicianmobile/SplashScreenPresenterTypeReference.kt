/*
 * Kodein type token for the SplashScreenContract.Presenter interface, kept past type erasure.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.splashscreen.SplashScreenContract

class SplashScreenPresenterTypeReference : TypeReference<SplashScreenContract.Presenter>()
