// Stand-in for the host's entity-store queries: a query lists the matching entities when it is read.
package kotlinx.dnq.query

import jetbrains.exodus.database.TransientEntity
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

open class XdQuery<T : XdEntity>(val entityType: XdEntityType<T>, internal val items: () -> List<T>)

/** The links of one entity under one name; adding keeps each target once. */
class XdMutableQuery<T : XdEntity>(entityType: XdEntityType<T>, private val owner: TransientEntity, private val name: String) :
    XdQuery<T>(entityType, { links(owner, name).map { @Suppress("UNCHECKED_CAST") (it.xd as T) } }) {
    fun add(item: T) {
        if (item.entity !in links(owner, name)) owner.set(name, links(owner, name) + item.entity)
    }
}

@Suppress("UNCHECKED_CAST")
private fun links(owner: TransientEntity, name: String) = owner.get(name) as List<TransientEntity>? ?: emptyList()

class XdSearchingNode(internal val test: (XdEntity) -> Boolean)

@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T?) = XdSearchingNode { get(it as R) == value }

infix fun XdSearchingNode.and(other: XdSearchingNode) = XdSearchingNode { test(it) && other.test(it) }

/** Inside filter { } the values are read from each entity in turn. */
object FilteringContext {
    infix fun <T> T?.eq(value: T?) = XdSearchingNode { this == value }

    infix fun XdSearchingNode.or(other: XdSearchingNode) = XdSearchingNode { test(it) || other.test(it) }
}

fun <T : XdEntity> XdEntityType<T>.query(node: XdSearchingNode) =
    XdQuery(this) { all().items().filter(node.test) }

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode) =
    XdQuery(this) { all().items().filter { FilteringContext.clause(it).test(it) } }

fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>) = XdQuery(entityType) { emptyList() }

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = items().asSequence()

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = items().firstOrNull()
