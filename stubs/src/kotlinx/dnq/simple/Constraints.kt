// Stand-in for the host's entity-store property constraints.
package kotlinx.dnq.simple

import kotlinx.dnq.XdEntity

class PropertyConstraintBuilder<R : XdEntity, T> {
    val predicates = ArrayList<R.() -> Boolean>()
}

/** The property must have a value when a transaction ends while the predicate holds. */
fun <R : XdEntity, T> PropertyConstraintBuilder<R, T>.requireIf(predicate: R.() -> Boolean) {
    predicates += predicate
}
