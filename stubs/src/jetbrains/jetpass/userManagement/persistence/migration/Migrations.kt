// Stand-in for the host's migrations: the host runs each after its predecessor, in a transaction.
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import mu.KotlinLogging

interface PluggedMigration {
    val predecessor: PluggedMigration?

    fun apply()
}

abstract class PluggedMigrationImpl : PluggedMigration {
    var previousMigration: PluggedMigration? = null
    override val predecessor get() = previousMigration
}

/** Gives each user with details of the type the login that getLogin reads from them. */
abstract class PluggedLoginMigration<T : XdBaseUserDetails>(private val type: XdEntityType<T>) : PluggedMigration {
    var previous: PluggedMigration? = null
    override val predecessor get() = previous

    abstract fun getLogin(details: T): String

    override fun apply() = type.all().asSequence().forEach { it.user.login = getLogin(it) }
}

object RefactoringUtil {
    private val logger = KotlinLogging.logger {}

    fun <T> doUnit(query: () -> Iterable<T>, action: (T) -> Unit, message: String) {
        val items = query().toList()
        items.forEach(action)
        logger.info(message.format(items.size))
    }
}

/** Runs each migration once, after its predecessor, each in its own transaction. */
fun runMigrations(migrations: Collection<PluggedMigration>) {
    val done = HashSet<PluggedMigration>()
    fun run(migration: PluggedMigration) {
        migration.predecessor?.let { run(it) }
        if (done.add(migration)) legacyTransactional { migration.apply() }
    }
    migrations.forEach { run(it) }
}

class AddEndUserAgreement : PluggedMigrationImpl() {
    override fun apply() {}
}

class OrderMigration : PluggedMigrationImpl() {
    override fun apply() {}
}

class RenameJPSpaceItemsLinks : PluggedMigrationImpl() {
    override fun apply() {}
}

class UpdateJPResourceProjectRelation : PluggedMigrationImpl() {
    override fun apply() {}
}
