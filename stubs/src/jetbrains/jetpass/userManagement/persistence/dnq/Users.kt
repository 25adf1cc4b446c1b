// Stand-in for the host's stored users, profiles, contacts, VCS names and user details.
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

open class XdUUIDObjectNaturalEntityType<T : XdEntity>(entityTypeName: String) : XdEntityType<T>(entityTypeName)

open class XdBaseUser(entity: Entity) : XdEntity(entity) {
    var login by xdStringProp()
    val vcsUserNames by xdLink0_N(XdVCSUserName)
    var profile by xdLink1(XdUserProfile)
}

class XdUser(entity: Entity) : XdBaseUser(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUser>("User")

    var visibleName by xdStringProp()
}

class XdUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUserProfile>("UserProfile")

    var jabber by xdLink0_1(XdJabberContact)
}

class XdJabberContact(entity: Entity) : XdEntity(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdJabberContact>("JabberContact")

    var jabber by xdStringProp()
    var verified by xdBooleanProp()
    var details: XdBaseUserDetails? by XdProperty()
}

class XdVCSUserName(entity: Entity) : XdEntity(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdVCSUserName>("VCSUserName") {
        fun findOrCreate(user: XdBaseUser, name: String): XdVCSUserName =
            all().asSequence().firstOrNull { it.user == user && it.name == name } ?: new {
                this.user = user
                this.name = name
            }
    }

    var name by xdStringProp()
    var user: XdBaseUser? by XdProperty()
}

abstract class XdBaseUserDetails(entity: Entity) : XdEntity(entity) {
    var user: XdBaseUser by XdProperty(required = true)
    var authSetting: XdAuthModule? by XdProperty()
    var email by xdStringProp()
    var emailVerified by xdBooleanProp()
    abstract var jabber: XdJabberContact?

    fun init(module: XdAuthModule?, email: EmailContact?, verified: Boolean) {
        authSetting = module
        email?.let { createOrUpdateEmailContact(it.email, verified) }
    }

    fun createOrUpdateEmailContact(email: String?, verified: Boolean) {
        this.email = email
        emailVerified = verified
    }

    fun updateJabber(jabber: String?, verified: Boolean) {
        val contact = this.jabber ?: XdJabberContact.new { details = this@XdBaseUserDetails }.also { this.jabber = it }
        contact.jabber = jabber
        contact.verified = verified
    }
}
