// Stand-in for the host's raw property access: reads and writes a property by name, declared or not.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity

object PrimitiveAssociationSemantics {
    fun get(entity: Entity, name: String, type: Class<*>, default: Any?): Any? =
        (entity as TransientEntity).get(name)?.let { type.cast(it) } ?: default

    fun set(entity: Entity, name: String, value: Any?) = (entity as TransientEntity).set(name, value)
}
