package ru.obterel.technicianmobile

import org.kodein.di.Multi4
import org.kodein.di.bindings.BindingKodein

// Unpacks a four-argument factory argument and hands its parts to the creator
@Suppress("UNCHECKED_CAST")
class FourArgsFactoryBinding<out T, in A : Any, in B : Any, in C: Any, in D: Any>(
    private val creator: (BindingKodein<*>, A, B, C, D) -> T
) : (BindingKodein<*>, Multi4<*, *, *, *>) -> T {
    /**
     * Parts are passed by position, a1 to a4. Because the casts are erased, a wrong type fails
     * only once the creator receives it.
     */
    override fun invoke(factory: BindingKodein<*>, args: Multi4<*, *, *, *>): T {
        return creator(factory, args.a1 as A, args.a2 as B, args.a3 as C, args.a4 as  D)
    }
}
