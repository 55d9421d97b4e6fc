package ru.obterel.technicianmobile

import android.content.res.Resources

import org.kodein.di.Multi4
import org.kodein.di.TypeReference

import ru.obterel.technicianmobile.main.MainContract
import ru.obterel.technicianmobile.models.Credentials

/**
 * Keeps all four type arguments (view, Credentials, Resources, version String) in order through
 * erasure.
 */
class MainViewArgsTypeReference : TypeReference<Multi4<MainContract.View, Credentials, Resources, String>>()
