/*
 * Converts LDAP authentication module settings between the API type LdapAuthModule and the stored
 * XdLdapAuthModule entity, and prepares users first created from LDAP details. The inherited
 * ExternalPasswordAuthModuleProvider drives it: createEntity stores the name and server URL,
 * updateEntity copies the remaining settings, and wrapEntity exposes a stored entity as
 * JetPassLdapAuthModule through the inherited container. For new users, setupNewUser and
 * getNewUserLogin read LdapUserDetails.
 */
package jetbrains.jetpass.auth.module.ldap.dnq.plugin

import jetbrains.jetpass.auth.module.ldap.dnq.dao.JetPassLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.dnq.xd.XdLdapAuthModule
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapAuthModule
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails
import jetbrains.jetpass.dao.dnq.authModule.ExternalPasswordAuthModuleProvider
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName

import kotlinx.dnq.util.isDefined

import org.apache.commons.lang.StringUtils
import org.springframework.stereotype.Component

/**
 * dnq auth module provider for LDAP
 */
@Component
class LdapAuthModuleProvider :
    ExternalPasswordAuthModuleProvider<LdapAuthModule, XdLdapAuthModule, LdapUserDetails>() {

  override val apiType: Class<LdapAuthModule> = LdapAuthModule::class.java

  override val entityType = XdLdapAuthModule

  override fun createEntity(item: LdapAuthModule): XdLdapAuthModule {
    return XdLdapAuthModule.new(item.name, item.serverUrl)
  }

  override fun wrapEntity(xd: XdLdapAuthModule): JetPassLdapAuthModule {
    return JetPassLdapAuthModule(xd, container)
  }

  override fun updateEntity(xd: XdLdapAuthModule, item: LdapAuthModule) {
    // Shared fields are handled by the superclass first. In each block below, a null value in item
    // leaves the stored field unchanged. A field is written only when it is still undefined or
    // differs, and an empty string clears it to null.
    super.updateEntity(xd, item)
    item.filter?.let {
      if (!xd.isDefined(XdLdapAuthModule::filter) || it != xd.filter) {
        xd.filter = if (it.isEmpty()) null else it
      }
    }
    item.formatDN?.let {
      if (!xd.isDefined(XdLdapAuthModule::formatDN) || it != xd.formatDN) {
        xd.formatDN = if (it.isEmpty()) null else it
      }
    }
    item.emailAttributeName?.let {
      if (
        !xd.isDefined(XdLdapAuthModule::emailAttributeName) ||
        it != xd.emailAttributeName
      ) {
        xd.emailAttributeName = if (it.isEmpty()) null else it
      }
    }
    item.fullNameAttributeName?.let {
      if (
        !xd.isDefined(XdLdapAuthModule::fullNameAttributeName) ||
        it != xd.fullNameAttributeName
      ) {
        xd.fullNameAttributeName = if (it.isEmpty()) null else it
      }
    }
    item.jabberAttributeName?.let {
      if (
        !xd.isDefined(XdLdapAuthModule::jabberAttributeName) ||
        it != xd.jabberAttributeName
      ) {
        xd.jabberAttributeName = if (it.isEmpty()) null else it
      }
    }
    item.userIdAttributeName?.let {
      if (
        !xd.isDefined(XdLdapAuthModule::userIdAttributeName) ||
        it != xd.userIdAttributeName
      ) {
        // Unlike the other string fields, an empty user id attribute name is stored as an empty
        // string, not cleared to null.
        xd.userIdAttributeName = it
      }
    }
    item.vcsNameAttributeName?.let {
      if (
        !xd.isDefined(XdLdapAuthModule::vcsNameAttributeName) ||
        it != xd.vcsNameAttributeName
      ) {
        xd.vcsNameAttributeName = if (it.isEmpty()) null else it
      }
    }
    item.bindUserLogin?.let {
      if (
        !xd.isDefined(XdLdapAuthModule::bindUserLogin) ||
        it != xd.bindUserLogin
      ) {
        xd.bindUserLogin = if (it.isEmpty()) null else it
      }
    }
    item.bindUserPassword?.let {
      if (
        !xd.isDefined(XdLdapAuthModule::bindUserPassword) ||
        it != xd.bindUserPassword
      ) {
        xd.bindUserPassword = if (it.isEmpty()) null else it
      }
    }
    // Flags follow the same rule: a stored true with an incoming false writes false, while an
    // incoming null leaves true in place.
    item.isUseBindUser?.let {
      if (
        !xd.isDefined(XdLdapAuthModule::useBindUser) ||
        it != xd.useBindUser
      ) {
        xd.useBindUser = it
      }
    }
    item.isReferralIgnored?.let {
      if (
        !xd.isDefined(XdLdapAuthModule::referralIgnored) ||
        it != xd.referralIgnored
      ) {
        xd.referralIgnored = it
      }
    }
  }

  /**
   * The visible name is the trimmed full name, or the trimmed userid if the full name is blank.
   * For example, fullName "  " and userid " jdoe " give "jdoe". If both are blank, visibleName is
   * not set.
   */
  override fun setupNewUser(user: XdUser, detail: LdapUserDetails) {
    (StringUtils.trimToNull(detail.fullName)
      ?: StringUtils.trimToNull(detail.userid))?.let { user.visibleName = it }
    // A null vcsName adds nothing.
    detail.vcsName?.let { user.vcsUserNames.add(XdVCSUserName.findOrCreate(user, it)) }
  }

  /**
   * The login is the userid as given, untrimmed and possibly null.
   */
  override fun getNewUserLogin(detail: LdapUserDetails): String? = detail.userid

}
