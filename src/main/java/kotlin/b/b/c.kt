package kotlin.b.b

/**
 * Provides default implementation of [toString].
 */
abstract class c : a {

    /**
     * Fixed at 0 and never reassigned in this class.
     */
    private val arity: Int = 0

    /**
     * The text form comes entirely from e.a applied to this instance.
     */
    override fun toString(): String = e.a(this)

}
