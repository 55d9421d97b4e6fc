/*
 * Kodein type token for LoginContract.Presenter, captured by subclassing TypeReference.
 */
package ru.obterel.technicianmobile

import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.login.LoginContract

class LoginPresenterTypeReference : TypeReference<LoginContract.Presenter>()
