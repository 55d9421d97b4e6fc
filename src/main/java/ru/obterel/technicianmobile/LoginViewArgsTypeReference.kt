package ru.obterel.technicianmobile

import org.kodein.di.Multi2
import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.login.LoginContract

/**
 * Keeps both type arguments, view first and the version String second, through erasure.
 */
class LoginViewArgsTypeReference : TypeReference<Multi2<LoginContract.View, String>>()
