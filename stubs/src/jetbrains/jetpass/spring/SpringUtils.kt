// Stand-in for the host's Spring helpers and for the host's start: the host's beans, and the module's
// beans found by scanning its package, in one Spring context.
package jetbrains.jetpass.spring

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.userManagement.persistence.migration.AddEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.migration.OrderMigration
import jetbrains.jetpass.userManagement.persistence.migration.RenameJPSpaceItemsLinks
import jetbrains.jetpass.userManagement.persistence.migration.UpdateJPResourceProjectRelation
import jetbrains.jetpass.userManagement.persistence.ssl.SSLContextFactory
import java.util.function.Supplier
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator

object SpringUtils {
    lateinit var context: ApplicationContext

    /** Looks the bean up when the delegate is first read. */
    inline fun <reified T : Any> bean(): Lazy<T> = lazy { context.getBean(T::class.java) }

    /** Starts the host's context with the module and the given extra beans. */
    fun startHost(vararg beans: Any): ApplicationContext = AnnotationConfigApplicationContext().apply {
        register(HostConfig::class.java)
        beans.forEach { registerBean(it.javaClass, Supplier { it }) }
        refresh()
        context = this
    }
}

@Configuration
@ComponentScan("jetbrains.jetpass.auth.module.ldap", nameGenerator = FullyQualifiedAnnotationBeanNameGenerator::class)
open class HostConfig {
    @Bean
    open fun daoContainer() = JetPassDAOContainer()

    @Bean
    open fun sslContextFactory() = SSLContextFactory()

    @Bean
    open fun jetPassMainApp() = JetPassMainApp()

    @Bean
    open fun renameJPSpaceItemsLinks() = RenameJPSpaceItemsLinks()

    @Bean
    open fun orderMigration() = OrderMigration()

    @Bean
    open fun updateJPResourceProjectRelation() = UpdateJPResourceProjectRelation()

    @Bean
    open fun addEndUserAgreement() = AddEndUserAgreement()
}
