// Stand-in for the host's query values: a {pattern} of a search query, filled from one property.
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery

val daoContainer by SpringUtils.bean<JetPassDAOContainer>()

class PropertyValuePattern<T : XdEntity>(
    val pattern: String,
    description: String,
    val entityType: XdEntityType<T>,
    val property: KProperty1<T, *>,
    init: PropertyValuePattern<T>.() -> Unit
) {
    /** Narrows a query to what the caller may read. */
    @Suppress("UNCHECKED_CAST")
    var filterIsReadable: XdQuery<*>.() -> XdQuery<T> = { this as XdQuery<T> }

    init {
        init()
    }
}
