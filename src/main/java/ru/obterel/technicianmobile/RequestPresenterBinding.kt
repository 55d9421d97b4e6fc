package ru.obterel.technicianmobile

import org.kodein.di.Multi3
import org.kodein.di.bindings.BindingKodein

// Unpacks a three-argument factory argument and hands its parts to the creator
@Suppress("UNCHECKED_CAST")
class RequestPresenterBinding<out T, in A : Any, in B : Any, in C: Any>(
    private val creator: (BindingKodein<*>, A, B, C) -> T
) : (BindingKodein<*>, Multi3<*,*, *>) -> T {
    /**
     * Parts map by position, a1 to a3. The erased casts let a wrong-typed part fail only inside
     * the creator call.
     */
    override fun invoke(factory: BindingKodein<*>, args: Multi3<*,*, *>): T {
        return creator(factory, args.a1 as A, args.a2 as B, args.a3 as C)
    }
}
