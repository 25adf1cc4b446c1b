// Stand-in for the host's store error: a required property has no value when a transaction ends.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.database.TransientEntity

class NullPropertyException(entity: TransientEntity, propertyName: String) :
    RuntimeException("$propertyName of ${entity.type} is required")
