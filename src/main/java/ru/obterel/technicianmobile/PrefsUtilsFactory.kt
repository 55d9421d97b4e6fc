/*
 * Kodein no-argument provider. Each invoke creates a new PrefsUtils from the application context
 * and ignores the binding argument.
 */
package ru.obterel.technicianmobile

import org.kodein.di.bindings.NoArgSimpleBindingKodein

import ru.obterel.technicianmobile.utils.PrefsUtils

internal class PrefsUtilsFactory(private val application: TechnicianApplication)
    : (NoArgSimpleBindingKodein<*>) -> PrefsUtils
{
    override fun invoke(binding: NoArgSimpleBindingKodein<*>): PrefsUtils {
        return PrefsUtils(application.applicationContext)
    }

}
