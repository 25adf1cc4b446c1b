// Stand-in for the host's DAO errors.
package jetbrains.jetpass.dao.api

class EmptyFieldException(val entity: String?, val field: String) : RuntimeException("$field of $entity must not be empty")

class ItemNotFoundException(message: String) : RuntimeException(message)
