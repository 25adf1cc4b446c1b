// Stand-in for the host's entity store (kotlinx.dnq): entities, their types and property delegates,
// kept in memory. When a transaction ends, each changed entity runs beforeFlush() and its required
// and requireIf checks; a throw undoes that transaction's changes.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.entitystore.Entity
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.simple.PropertyConstraintBuilder

abstract class XdEntity(val entity: Entity) {
    internal val checks = ArrayList<() -> Unit>()

    open fun beforeFlush() {}

    open fun destructor() {}

    fun delete() {
        destructor()
        XdStore.delete(entity as TransientEntity)
    }
}

abstract class XdEntityType<T : XdEntity>(val entityType: String) {
    fun new(init: T.() -> Unit): T {
        val entity = TransientEntity(entityType)
        @Suppress("UNCHECKED_CAST")
        val xd = javaClass.enclosingClass.getConstructor(Entity::class.java).newInstance(entity) as T
        entity.xd = xd
        XdStore.entities += entity
        XdStore.changed(entity, null)
        return xd.apply(init)
    }

    @Suppress("UNCHECKED_CAST")
    fun all(): XdQuery<T> = XdQuery(this) { XdStore.entities.filter { it.type == entityType }.map { it.xd as T } }
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = (this as TransientEntity).xd as T

fun <T> transactional(block: () -> T): T = XdStore.transactional(block)

object XdStore {
    internal val entities = ArrayList<TransientEntity>()
    private val touched = LinkedHashSet<TransientEntity>()
    private var depth = 0

    /** Changes made outside a transaction stand for data stored earlier: they are not checked. */
    internal fun changed(entity: TransientEntity, name: String?) {
        if (depth == 0) return
        touched += entity
        name?.let { entity.changes += it }
    }

    internal fun delete(entity: TransientEntity) {
        entities -= entity
        for (other in entities) {
            for ((name, value) in other.properties.entries.toList()) {
                if (value === entity) other.set(name, null)
                if (value is List<*> && entity in value) other.set(name, value - entity)
            }
        }
    }

    @Synchronized
    internal fun <T> transactional(block: () -> T): T {
        if (depth > 0) return block()
        val saved = entities.map { it to HashMap(it.properties) }
        depth++
        try {
            val result = block()
            for (entity in touched.toList()) {
                if (entity in entities) {
                    entity.xd.beforeFlush()
                    entity.xd.checks.forEach { it() }
                }
            }
            return result
        } catch (e: Throwable) {
            entities.clear()
            for ((entity, properties) in saved) {
                entities += entity
                entity.properties.clear()
                entity.properties.putAll(properties)
            }
            throw e
        } finally {
            depth--
            touched.clear()
            entities.forEach { it.changes.clear() }
        }
    }
}

/** A property or link stored on the entity under the property's name; links keep the target entity. */
class XdProperty<R : XdEntity, T>(
    private val default: Any? = null,
    private val required: Boolean = false,
    private val trimmed: Boolean = false,
    private val constraints: (PropertyConstraintBuilder<R, T>.() -> Unit)? = null
) {
    operator fun provideDelegate(thisRef: R, property: KProperty<*>): ReadWriteProperty<R, T> {
        val name = property.name
        val requireIf = PropertyConstraintBuilder<R, T>().apply { constraints?.invoke(this) }.predicates
        thisRef.checks += {
            val entity = thisRef.entity as TransientEntity
            if (entity.get(name) == null && (required || requireIf.any { thisRef.it() })) {
                throw NullPropertyException(entity, name)
            }
        }
        return object : ReadWriteProperty<R, T> {
            @Suppress("UNCHECKED_CAST")
            override fun getValue(thisRef: R, property: KProperty<*>): T =
                when (val value = (thisRef.entity as TransientEntity).get(name)) {
                    null -> default
                    is TransientEntity -> value.xd
                    else -> value
                } as T

            override fun setValue(thisRef: R, property: KProperty<*>, value: T) =
                (thisRef.entity as TransientEntity).set(name, when (value) {
                    is XdEntity -> value.entity
                    is String -> if (trimmed) value.trim() else value
                    else -> value
                })
        }
    }
}

fun <R : XdEntity> xdStringProp(trimmed: Boolean = false, constraints: (PropertyConstraintBuilder<R, String?>.() -> Unit)? = null) =
    XdProperty<R, String?>(trimmed = trimmed, constraints = constraints)

/**
 * The unique argument is ignored here: this stub never checks that two entities share a value,
 * unlike DNQ, which rejects a duplicate unique property when the transaction flushes.
 */
fun <R : XdEntity> xdRequiredStringProp(unique: Boolean = false, trimmed: Boolean = false) =
    XdProperty<R, String>(required = true, trimmed = trimmed)

fun <R : XdEntity> xdBooleanProp() = XdProperty<R, Boolean>(default = false)

fun <R : XdEntity> xdIntProp() = XdProperty<R, Int>(default = 0)

/**
 * The type and onTargetDelete arguments are ignored here. XdStore.delete always clears every link
 * to a deleted entity, unlike DNQ, which applies the policy the link was given.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_1(type: XdEntityType<T>, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) =
    XdProperty<R, T?>()

fun <R : XdEntity, T : XdEntity> xdLink1(type: XdEntityType<T>) = XdProperty<R, T>(required = true)

fun <R : XdEntity, T : XdEntity> xdLink0_N(type: XdEntityType<T>) = ReadOnlyProperty<R, XdMutableQuery<T>> { thisRef, property ->
    XdMutableQuery(type, thisRef.entity as TransientEntity, property.name)
}
