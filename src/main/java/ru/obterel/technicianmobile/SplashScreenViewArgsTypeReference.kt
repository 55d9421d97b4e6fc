/*
 * Kodein type token for Multi2 of splash screen view and String, a1 then a2.
 */
package ru.obterel.technicianmobile

import org.kodein.di.Multi2
import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.splashscreen.SplashScreenContract

class SplashScreenViewArgsTypeReference : TypeReference<Multi2<SplashScreenContract.View, String>>()
