package jetbrains.jetpass.auth.module.ldap.dnq.xd

import jetbrains.jetpass.auth.module.ldap.dnq.client.LdapClientFactory
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.ssl.SSLContextFactory

/**
 * These are file-private and resolved from the Spring container by type, so they are shared only
 * inside this file.
 */
private val daoContainer by SpringUtils.bean<JetPassDAOContainer>()
private val sslContextFactory by SpringUtils.bean<SSLContextFactory>()
private val ldapClientFactory by SpringUtils.bean<LdapClientFactory>()
private val jetPass by SpringUtils.bean<JetPassMainApp>()
