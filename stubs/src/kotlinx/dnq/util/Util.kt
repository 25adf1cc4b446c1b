// Stand-in for the host's entity-store helpers.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntity
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

fun KProperty<*>.getDBName() = name

/** Whether the property was set in the open transaction. */
fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>) = property.name in (entity as TransientEntity).changes

fun <R : XdEntity> R.isDefined(property: KProperty1<R, *>) = (entity as TransientEntity).get(property.name) != null

@Suppress("UNCHECKED_CAST")
val <T : XdEntity> Class<T>.entityType: XdEntityType<T>
    get() = getField("Companion").get(null) as XdEntityType<T>
