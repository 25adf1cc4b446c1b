// Stand-in for the host's transient entity: one stored entity of the in-memory store, with its
// properties and links by name and the names changed in the open transaction.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdStore

class TransientEntity(val type: String) : Entity {
    val properties = HashMap<String, Any?>()
    val changes = HashSet<String>()
    lateinit var xd: XdEntity

    fun get(name: String): Any? = properties[name]

    fun set(name: String, value: Any?) {
        if (value == null) properties.remove(name) else properties[name] = value
        XdStore.changed(this, name)
    }
}
