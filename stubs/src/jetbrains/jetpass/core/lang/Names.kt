// Stand-in for the host's naming helper.
package jetbrains.jetpass.core.lang

import kotlin.reflect.KFunction

/** The field a getter reads: "userIdAttributeName" for getUserIdAttributeName. */
fun getStrippedName(getter: KFunction<*>): String =
    getter.name.replace(Regex("^(get|is)(?=[A-Z])"), "").replaceFirstChar { it.lowercaseChar() }
