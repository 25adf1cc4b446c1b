package jetbrains.jetpass.auth.module.ldap.dnq.client

import java.util.ArrayDeque

import javax.naming.directory.InvalidSearchFilterException

/**
 * Checks that parentheses balance and wraps a bare filter, e.g. "uid=jdoe" becomes "(uid=jdoe)". A
 * filter already starting with '(' is returned as is.
 */
internal fun fixLdapFilter(filter: String): String {
    val parenthesisStack = ArrayDeque<Char?>()
    filter.forEach {
        when (it) {
            '(' -> parenthesisStack.push(it)
            ')' -> {
                val last = parenthesisStack.peek()
                // an unmatched ')' stays on the stack so the mismatch is reported below
                if (last == null) {
                    parenthesisStack.push(it)
                } else if (last == '(') {
                    parenthesisStack.pop()
                }
            }
        }
    }
    if (parenthesisStack.isNotEmpty()) {
        throw InvalidSearchFilterException("parenthesis mismatch")
    }
    if (!filter.startsWith('(')) {
        return "($filter)"
    }
    return filter
}

/**
 * Escapes the characters that a filter value may not hold as they are (RFC 4515): '\', '*', '(',
 * ')' and NUL, e.g. "a*b" becomes "a\2ab".
 */
internal fun escapeLdapFilterValue(value: String): String = buildString {
    value.forEach { if (it in "\\*()\u0000") append("\\%02x".format(it.code)) else append(it) }
}
