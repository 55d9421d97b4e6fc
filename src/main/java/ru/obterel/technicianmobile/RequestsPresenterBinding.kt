package ru.obterel.technicianmobile

import org.kodein.di.Multi2
import org.kodein.di.bindings.BindingKodein

// Unpacks a two-argument factory argument and hands its parts to the creator
@Suppress("UNCHECKED_CAST")
class RequestsPresenterBinding<out T, in A : Any, in B : Any>(
    private val creator: (BindingKodein<*>, A, B) -> T
) : (BindingKodein<*>, Multi2<*, *>) -> T {
    /**
     * The order a1 then a2 must match the creator's parameters. The erased casts defer any type
     * mismatch to the creator call.
     */
    override fun invoke(factory: BindingKodein<*>, args: Multi2<*, *>): T {
        return creator(factory, args.a1 as A, args.a2 as B)
    }
}
