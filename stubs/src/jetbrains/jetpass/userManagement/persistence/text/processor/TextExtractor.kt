// Stand-in for the host's text extraction: the searchable text of a stored entity, from the chosen properties.
package jetbrains.jetpass.userManagement.persistence.text.processor

import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class TextExtractorBuilder<T : XdEntity> {
    val properties = ArrayList<KProperty1<T, String?>>()

    fun prop(property: KProperty1<T, String?>) {
        properties += property
    }
}

class TextExtractor<T : XdEntity>(val entityType: XdEntityType<T>, build: (TextExtractorBuilder<T>) -> Unit) {
    private val properties = TextExtractorBuilder<T>().also(build).properties

    fun extract(entity: T): String = properties.mapNotNull { it.get(entity) }.joinToString(" ")
}
