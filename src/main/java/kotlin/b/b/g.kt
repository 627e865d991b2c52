package kotlin.b.b

/**
 * A single instance with no members or state.
 */
object g
